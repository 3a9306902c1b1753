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
import com.mitevan.epim.shared.catalog.util.ExportJobSetting;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.util.BaseExternalExportFunction;
import com.mitevan.epim.shared.util.EventHandlerProfile;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.MessageHelper;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Hashtable;
import org.hibernate.Session;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.model.BbatchItemState;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.ValidationStopException;
import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.Set;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.TransmissionOptionFacade;
import com.mitevan.epim.shared.util.ZipUtility;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import jxl.write.WriteException;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.util.XMLUtils;
import java.sql.Timestamp;
import java.util.Date;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.google.gson.Gson;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import com.mitevan.epim.migration.xml.XmlPrintWriter;
import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.util.CustomFormatAttrLanguageComparator;
import java.util.Collections;
import java.util.Comparator;
import com.mitevan.epim.shared.model.BdesignElement;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.StringUtils;
import java.math.BigInteger;
import java.util.TimeZone;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.extensions.ItemData;
import java.io.ByteArrayOutputStream;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import java.util.concurrent.atomic.AtomicInteger;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import java.lang.reflect.Field;
import org.apache.poi.xssf.streaming.SheetDataWriter;

public class CatalogExportEngine
{
    
	protected static final String CATALOG_EXPORT_COMPONENT = "catalog.export";
    protected Locale locale = Locale.US;
    /**
     * This is replaced by setEncoding. The configured default and its WINDOWS-1251 fallback apply
     * only until that call.
     */
    protected String encoding = EnvironmentManager.getInstance().getConfig("default.encoding" , "WINDOWS-1251");

   /**
    * Static fields initialise in textual order, so env must stay above outputPath and PAGE_SIZE,
    * which read their config through it.
    */
   protected static EnvironmentManager env = EnvironmentManager.getInstance();
    protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
    /* Logger for the export io */
    protected static EPIMLogger logger = CatalogExportEngine.logManager.getLogger("com.mitevan.epim.io");

    // base output path for the export files
    protected static String outputPath = CatalogExportEngine.env.getConfig("export.output.path");
    protected static String logPath = env.getConfig("export.log.path");
    /**
     * This is parsed once when the class loads. A non-numeric setting throws
     * NumberFormatException, and the class then fails to initialize.
     */
    protected final static int PAGE_SIZE = Integer.parseInt(env.getConfig("catalog.page.size", "50"));
    protected final static String CRLF = System.getProperty("line.separator");
    protected final static String TAB = "\t";
	/**
	 * Used to perform operations through the EWS repository facade
	 */
	protected static RepositoryFacade repositoryFacade = RepositoryFacade.getInstance();
    protected static HistoryFacade historyFacade = HistoryFacade.getInstance();
    protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getInstance();
	/**
	 * Used to perform operations on repository links
	 */
	protected static RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getInstance();
    protected static RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getInstance();
    protected static ProfileFacade profileFacade = ProfileFacade.getInstance();
    protected static UserPreferenceFacade userPrefFacade = UserPreferenceFacade.getInstance();
    protected static JobsFacade jobsFacade = com.mitevan.epim.shared.facade.JobsFacade.getInstance();
    
    protected boolean abortFlag = false;

    // the job history updated by the export
    protected BjobHistory exportHistoryVO = null;

	// this is the current session
	protected Bsession bsession = null;

    //meta-data container
    protected MasterDetailObject masterDetailObject = null;

   // Contains all data filtering information
   protected BuserPreference bUserPreference = null;

   //Defines which attributes to include in export
   private String[] projectionList;

    private Long projectionFlag;
    
	private Long jobId = null;

	/**
	 * Used to store information about what attributes for the master and detail to export
	 */
	protected ArrayList<CustomFormatAttrLanguage> exportAttributeList = null;

	/**
	 * Used to determine if the additional itemState fields should be included or not
	 */
	protected boolean exportItemStateField = true;

   //above exportAttributeList
   protected HashMap<Long, AttrSecurityObject> attributeSecurityMap = null;

   //writes data to that log file.
   protected PrintWriter logFileWriter = null;

   //selected by the user.
   protected PrintWriter exportFileWriter = null;

   //Used to export link records.
   protected HashMap<BlinkRelationship, PrintWriter> exportLinksFileWriterMap = null;

   //was selected
   protected WritableWorkbook exportExcelFileWriter = null;

    protected SXSSFWorkbook exportExcel2007FileWriter = null;

	/**
	 * Used to store the table name to export to
	 */
	protected String dbOutputTableName = null;

   //2=XML 3=database table 4=Excel 2007 9=JSON
   protected int exportFileFormat = 0;

    protected String pendingRequestAsOfDate = null;

	// read fieldSeparator from config, the default fieldSeparator is ","
	protected static final String fieldSeparator = getSpecialChar(CatalogExportEngine.env.getConfig("export.fieldSeparator", ","));
    protected final static String textQualifier = getSpecialChar(env.getConfig("export.textQualifier", "\""));
	// read rowDelimeter from config, the default rowDelimeter is CRLF
	protected static final String rowDelimeter = getSpecialChar(CatalogExportEngine.env.getConfig("export.rowDelimeter", CatalogExportEngine.CRLF));
    protected final static String rowDelimeterReplace = getSpecialChar(env.getConfig("export.rowDelimeter.replace", " "));
    protected final static String exportItemStateFieldsToInclude = env.getConfig("export.itemStateFieldsToInclude", "None");

	protected Bprofile profile = null;

	protected BaseCatalog baseCatalog = null;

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
	 * This lock is shared by all engines, so history records are stored one at a time across
	 * instances.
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
            BformatAttr battr = this.masterDetailObject.getFormatAttrMap().get(formatAttrId);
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


   public boolean exportMultiThreadJob(BjobHistory theBexportHistory, BuserPreference theBuserPreference, String whereClauseTextSearch, ArrayList<BtextSearchConfig> tscList, BsavedSet savedSet, BpendingRequest pendingRequest, 
   								String[] projectionList, Long projectionFlag, String attachmentInd, int exportFormat, String pendingRequestAsOfDate, BlinkRelationship linkRel, String taxonomyNodeValue,
   								String includeExtendedAttrsInd, String separateDynAttrsInd, int encodingOption, String language, int streamOrLocalFlag, boolean createZipFileFlag) throws CatalogException
   {
      logger.log(Level.INFO, "Enter");
      boolean result = true;
      long jobStartTime = System.currentTimeMillis();
      // A missing job or job id throws before any session, connection or file is opened, so the
      // finally cleanup does not run for this case.
      if (theBexportHistory == null || theBexportHistory.getBjob() == null || theBexportHistory.getBjob().getJobId() == null)
      {
         result = false;
         Object[] vargs = {};
         throw new CatalogException("catalog.export", "catalog.error.export", vargs, bsession);
      }
      else
      {
         CustomHibernateSession chSession = null;
         JMSConnectionCustomObj jmsConnectionCustomObj = null;
         CustomDbConnection customConnection = null;      
         try
         {
            factory = DataAccessManager.getFactory();
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            
            this.projectionList = projectionList;
            this.projectionFlag = projectionFlag;
            this.exportHistoryVO = theBexportHistory;
            this.bUserPreference = theBuserPreference;
         
            this.exportFileFormat = exportFormat;
            this.attachmentIndicator = attachmentInd;
            this.pendingRequestAsOfDate = pendingRequestAsOfDate;
            HashMap<String, PrintWriter> taxNodeExportFileMap = null;
            // The history object is marked running before any of the setup steps that can abort or
            // fail.
            exportHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_RUNNING);
               
            // Get the master repository information using the
            // repository ID
            jobId = theBexportHistory.getBjob().getJobId();
            logger.log(Level.FINE, "Initialize export job settings");

            masterDetailObject = repositoryFacade.getMasterDetail(exportHistoryVO.getBjob().getBmasterRepository().getMasterRepositoryId(), bsession);
            String languageName = null;
            String langExt = null;
            Blanguage lang= null;

            if (language !=null)
            {
               AdminFacade adminFacade = AdminFacade.getNewInstance();
               // The language argument is an id string; a non-numeric value throws
               // NumberFormatException, which the generic handler rethrows as a CatalogException.
               lang = adminFacade.getLanguage(new Long(language), bsession);
               if (lang !=null)
               {
                  languageName = lang.getName();
                  langExt = lang.getExtension();
               }
            }
            // Fills exportAttributeList, which the snapshot check on the next line reads, so the
            // two calls must stay in this order. lang may be null when no language id was given or
            // none matched.
            populateAttributeList(lang); 
  
            boolean allSnapshotColumns = determineIfAllSnapshotCols(exportAttributeList, masterDetailObject);
            HashMap<Long, ArrayList<BpendingRequest>> pendingRequestList = jobsFacade.findAnyPendingRequests(jobId, bsession);
            ArrayList<BpendingRequest> prList = null;
            Long jobObjectSetId = null;
            
            if (pendingRequestList !=null && pendingRequestList.size() > 0)
            {
               prList = new ArrayList<BpendingRequest>();
               Iterator<Long> josIter = pendingRequestList.keySet().iterator();
               // After the loop prList and jobObjectSetId hold the entry the iterator visited
               // last.
               while (josIter.hasNext())
               {
                  jobObjectSetId = josIter.next();
                  prList = pendingRequestList.get(jobObjectSetId);
               }
            }         
            
            // Runs before any log or export writer is created here; the resulting encoding is also
            // stored with the job settings later.
            setEncoding(encodingOption);
            logFileWriter = createLogWriter(true);
            recordExportOptions(logFileWriter, theBexportHistory.getBjob(), theBuserPreference, whereClauseTextSearch, tscList, 
            					savedSet, pendingRequest, projectionList, projectionFlag, attachmentInd, exportFormat, 
            					pendingRequestAsOfDate, linkRel, taxonomyNodeValue, includeExtendedAttrsInd, encodingOption, 
            					separateDynAttrsInd, allSnapshotColumns, languageName, pendingRequestList, bsession);
            // Excel, Excel 2007 and database output take priority, so a taxonomy node only shapes
            // the file name for the text formats. Any format code other than 2 or 9 gets the csv
            // extension.
            if(exportFileFormat == 1){
               exportExcelFileWriter = createExcelExportWriter();
            }
            else if(exportFileFormat == 4){
               exportExcel2007FileWriter = createExcel2007ExportWriter();
            }
            else if(exportFileFormat == 3){
               dbOutputTableName = createDbOutputTableName();
               // For database output the history filename holds the output table name.
               exportHistoryVO.setFilename(dbOutputTableName);
            }
            else if (taxonomyNodeValue != null && taxonomyNodeValue.length() > 0)
            {
               // Drops the last four characters of the history filename, e.g. "items.csv" becomes
               // "items". A null or shorter name throws here and surfaces as a CatalogException
               // from the generic handler.
               exportFileName = exportHistoryVO.getFilename().substring(0, exportHistoryVO.getFilename().length() - 4);
            
               String fileExt = "csv";
               if(exportFileFormat == 2)
                  fileExt = "xml";
               if(exportFileFormat == 9)
                  fileExt = "json";

               exportFileWriter = createExportWriter(taxonomyNodeValue + "." + fileExt);
            }
            else
            {
               exportFileWriter = createExportWriter();
            }

            exportLinksFileWriterMap = createExportLinksWriterMap(exportHistoryVO);            

            // profile and baseCatalog must be set before the item query below, which takes
            // baseCatalog.
            profile = masterDetailObject.getMasterRepository().getBprofile();
            baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);            
         
            initializeExportSettings();

            if (checkAbortStatus())
            {
               logger.log(Level.FINE, "abort after updating history status");            
               updateExportHistoryStatus();
               return false;
            }
            
            logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.export.start", bsession), 
               Calendar.getInstance().getTime(), getRepositoryName()));               
            writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.export.start", bsession), 
               Calendar.getInstance().getTime(), getRepositoryName()));
            

            // Abort checks sit between the costly steps; each records EXPORT_JOB_ABORT_ATTEMPT,
            // saves the history and returns false without throwing.
            if (checkAbortStatus())
            {
               logger.log(Level.FINE, "abort after updating history status");
               exportHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_ABORT_ATTEMPT);            
               updateExportHistoryStatus();
               return false;
            }
            boolean addBaseObjectType = true;
            
            int startRow = 1;
            int endRow = PAGE_SIZE;
            SortCriteria singleSort = null;
            boolean returnQueryStringOnly = true;
            
            CustomRepositoryItemList repoList = repositoryDataFacade.getItemIdList(masterDetailObject, baseCatalog, savedSet, prList, tscList, singleSort, addBaseObjectType, startRow, endRow, bsession, returnQueryStringOnly);
               
      
            // The item query may have left a cursor open, so it is closed before returning; a
            // failure to close is ignored so the abort still returns false.
            if (checkAbortStatus())
            {
               logger.log(Level.FINE, "abort after updating history status");
               exportHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_ABORT_ATTEMPT);            
               updateExportHistoryStatus();
               try
               {
                  logger.log(Level.INFO, "close cursor");
                  repositoryDataFacade.closeOpenCursor(bsession);
               }
               catch(CatalogException cex)
               {
                  // do nothing
               }
               return false;
            }
            // An empty result still counts as a completed job: the log and file are flushed and
            // closed, the filename is cleared, and with createZipFileFlag the directory outputPath
            // + exportFileName is deleted. The method still returns false.
            if (repoList == null || repoList.getTotalRows() == null || repoList.getTotalRows()<=0)
            {
               exportHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_COMPLETED);            
               writeLog(env.getMessageByLocale("catalog.export.success", bsession));
               writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.export.processed", bsession), 
                     String.valueOf(exportHistoryVO.getProcessingCount()) , String.valueOf(exportHistoryVO.getTotalItems())));
               logger.log(Level.FINE, "flush log");
               flushLog();
               flushExportFile(exportFileWriter);
               logger.log(Level.FINE, "close log");
               closeLog();
               closeExportFile(exportFileWriter);
               // Built from exportFileName before the history filename is cleared, so the path
               // does not depend on the history record.
               String fullPathDirToZip = FileUtility.getValidPathString(outputPath) + FileUtility.getValidPathString(exportFileName);
               exportHistoryVO.setFilename(null);
               updateExportHistoryStatus();

               if (createZipFileFlag)FileUtility.deleteFile(fullPathDirToZip);
               result = false;
            }
            else
            {
               BformatAttr dynamicAttr=null;
               // Only the exact string "1" enables this; null or any other value leaves
               // dynamicAttr null.
               if (separateDynAttrsInd != null && separateDynAttrsInd.equals("1"))
               {
                  dynamicAttr = checkForDynamicAttributes();
               }
               ArrayList<String> additionalColumns = null;
               BaseExternalExportFunction ehp  = getExternalExportClass();
               if (ehp !=null)
               {
                  String repoName = masterDetailObject.getMasterRepository().getName();
                  String userPrefName = (bUserPreference != null ? bUserPreference.getName() : null);
                  additionalColumns = ehp.doExtraHeader(repoName, userPrefName, pendingRequestAsOfDate, bsession);
               }
               HashMap<Long, String> extendedAttrColumns = null;
               // Extended attribute columns need both the "1" flag and a non-empty taxonomy node
               // value.
               if (includeExtendedAttrsInd != null && includeExtendedAttrsInd.equals("1") && taxonomyNodeValue != null && taxonomyNodeValue.length() > 0)
               {
                  ArrayList<String> nameList = repositoryDataFacade.getExtendedAttrNameList(masterDetailObject, linkRel, taxonomyNodeValue, bsession);
                  extendedAttrColumns = setUpExtendedAttrColumnsMap(nameList);
               }
               // Set before the history update so the first saved running status carries the item
               // count.
               exportHistoryVO.setTotalItems(repoList.getTotalRows());
               
               logger.log(Level.INFO, "totalItems = " + exportHistoryVO.getTotalItems());
                
               updateExportHistoryStatus();
               logger.log(Level.INFO, "Store export job settings");
            
               // On this path the log, export and link writers stay open; they are registered here
               // under jobId along with the job's settings before the header is written and the
               // batches go out.
               ExportJobSetting.getInstance().setExportJobSetting(jobId, exportHistoryVO, masterDetailObject, bUserPreference, 
               						projectionList, projectionFlag, exportAttributeList, attributeSecurityMap, exportItemStateField, 
            							exportLinksFileWriterMap, exportFileWriter, logFileWriter, 	
            							attachmentInd, exportFileFormat, exportExcelFileWriter, exportExcel2007FileWriter, 
            							pendingRequestAsOfDate, linkRel, taxonomyNodeValue, includeExtendedAttrsInd, extendedAttrColumns,
            							taxNodeExportFileMap, additionalColumns, dbOutputTableName, dynamicAttr, new Hashtable());
               ExportJobSetting.getInstance().setEncoding(jobId, encoding);
            	   ExportJobSetting.getInstance().setSelectedLanguageExt(jobId, langExt);
                  ExportJobSetting.getInstance().setSelectedLanguage(jobId, lang);
            	   ExportJobSetting.getInstance().setDataFormatInd(jobId, streamOrLocalFlag);
            	   ExportJobSetting.getInstance().setCreateZipFileFlag(jobId, createZipFileFlag);
                  ExportJobSetting.getInstance().setJobObjectSetId(jobId, jobObjectSetId);
                  if(savedSet != null)
                     ExportJobSetting.getInstance().setSavedSetId(jobId, savedSet.getSavedSetId());
                  ExportJobSetting.getInstance().setAllSnapshotCols(jobId, allSnapshotColumns);

               exportHeader(jobId, exportFileFormat, exportExcelFileWriter, exportExcel2007FileWriter, exportFileWriter, exportLinksFileWriterMap, 
					 				additionalColumns, extendedAttrColumns, session, dynamicAttr, false);
            
            
               CatalogUtil catUtil = new CatalogUtil();
               // send the items out in batches for processing
               boolean success = catUtil.sendOutBatchesForResults(repoList, conn, PAGE_SIZE, jobId, 12, 
                     					exportHistoryVO, logFileWriter, jobStartTime, bsession);
               logger.log(Level.FINE, "sendOutBatchesForResults: " + success);
            
               // write out information to the log file
               flushLog();
            }
         }
         catch (CatalogException ex)
         {
            ex.printStackTrace();
            
            exportHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_ERROR);
            updateExportHistoryStatus();
            logger.log(Level.SEVERE, env.getMessageByLocale("catalog.export.failed", bsession), ex);
            result = false;
            writeLog(env.getMessageByLocale("catalog.export.failed", bsession) + "  EXCEPTION: " + formatErrorMessage(ex));
            writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.export.processed", bsession), 
               String.valueOf(exportHistoryVO.getProcessingCount()) , String.valueOf(exportHistoryVO.getTotalItems())));
            closeLog();
            closeExportFile(exportFileWriter);
            Object[] vargs = {};
            throw new CatalogException("catalog.export", "catalog.error.export", vargs, ex, bsession);
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
            logger.log(Level.SEVERE, env.getMessageByLocale("catalog.export.failed", bsession), ex);
            result = false;
            writeLog(env.getMessageByLocale("catalog.export.failed", bsession) + "  EXCEPTION: " + formatErrorMessage(ex));
            writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.export.processed", bsession), 
               String.valueOf(exportHistoryVO.getProcessingCount()) , String.valueOf(exportHistoryVO.getTotalItems())));
            closeLog();
            closeExportFile(exportFileWriter);
            Object[] vargs = {};
            throw new CatalogException("catalog.export", "catalog.error.export", vargs, ex, bsession);
         }
         finally
         {
            // Cleanup runs on every exit, including the abort returns. Each close swallows its own
            // error so a cleanup failure never replaces the result or the exception already
            // thrown. The connection and session are closed only if they are local.
            try
            {
               try 
               {
                  if (customConnection != null) {
                    customConnection.closeIfLocal();
                  }
               }
               catch (Exception ex)
               {
                  // do nothing
               }
            
               try
               {
                  if (chSession != null) {
                    chSession.closeIfLocal();
                  }
               }
               catch (Exception ex)
               {
                  // do nothing
               }
               logger.log(Level.INFO, "close cursor");
               // Runs even after the abort path has already closed the cursor.
               repositoryDataFacade.closeOpenCursor(bsession);
            }
            catch (CatalogException cex)
            {
               // do nothing
            }
         
            if (jmsConnectionCustomObj != null) 
            {
               try
               {
                  JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
               }
               catch (Exception ex) 
               {
                  // do nothing               
               }
            }
         }
         logger.log(Level.INFO, "Exit");
      }
      // True only when items were found and batch sending finished without an exception; aborts,
      // an empty item list and errors all yield false or a CatalogException.
      return result;
   }

   /**
    * Keys are 1-based positions in nameList, e.g. ["a","b"] gives {1:"a", 2:"b"}. A null or empty
    * list gives null, not an empty map.
    */
   private static HashMap<Long, String> setUpExtendedAttrColumnsMap(ArrayList<String> nameList) throws Exception
   {
      HashMap<Long, String> extendedAttrColumns = null;
      
      if (nameList!=null && nameList.size() > 0)
      {
         extendedAttrColumns = new HashMap<Long, String>();         
         Iterator<String> iter = nameList.iterator();
         int index=1;
         while(iter.hasNext())
         {
            String name = iter.next();
            extendedAttrColumns.put(new Long(index), name);
            index++;
         }
         return extendedAttrColumns;
      }
      return extendedAttrColumns;
   }

   /**
    * Returns an instance of the first export handler whose target repository matches this
    * repository's name, ignoring case. A handler whose class fails to load or instantiate is
    * logged and the next one is tried. Returns null when none match or none load.
    */
   private BaseExternalExportFunction getExternalExportClass()
   {
      BaseExternalExportFunction obj = null;
      HashMap<String, EventHandlerProfile> syncServices = env.getExportEventHandlers();
      if (syncServices != null && !syncServices.isEmpty())
      {
         Iterator<EventHandlerProfile> syncIt = syncServices.values().iterator();
         while(syncIt.hasNext())
         {
            EventHandlerProfile ehp = syncIt.next();
            if (!ehp.getTargetRepository().equalsIgnoreCase(masterDetailObject.getMasterRepository().getName()))
            {
               continue;
            }
            try
            {
               logger.log(Level.FINE, "before external sync function called.");
               Class<?> externalClassObj;
               // Loads through the thread's context class loader.
               ClassLoader cl = Thread.currentThread().getContextClassLoader();
               externalClassObj = cl.loadClass(ehp.getHandlerClassName());
               Object externalClass = externalClassObj.newInstance();
               obj = (BaseExternalExportFunction)externalClass;
               break;
            }
            catch(Exception ex)
            {
               logger.severe("Error performing the external external sync function class = " + ehp.getHandlerClassName() +" Exception: " + ex.getMessage());
               logger.severe(ex);
               continue;
            }
         }
      }
      return obj;
   }

   /**
    * The static type of the caught exception picks the overload: the CatalogException handler gets
    * the localised message code text, while other exceptions get only getMessage(), which may be
    * null and then prints as "null".
    */
   private String formatErrorMessage(CatalogException ex)
   {
      String msg = "";
      if (ex.getMessageArgs() == null)
      {
         // With no message arguments the template is formatted with null.
         msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession), null);   
      }
      else if (ex.getMessageArgs().length == 1)
      {
         msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession), ex.getMessageArgs()[0]);
      }
      else if (ex.getMessageArgs().length == 2)
      {
         msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession), ex.getMessageArgs()[0], ex.getMessageArgs()[1]);
      }
      else if (ex.getMessageArgs().length == 3)
      {
         msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession), ex.getMessageArgs()[0], ex.getMessageArgs()[2]);
      }
      return msg;
   }

   private static String formatErrorMessage(Exception ex)
   {
      return ex.getMessage();
   }

   /**
    * A null or empty attribute list counts as all-snapshot. The loop stops at the first attribute
    * that is not a snapshot attribute.
    */
   private static boolean determineIfAllSnapshotCols(ArrayList<CustomFormatAttrLanguage> exportAttrList, MasterRepositoryObject mro) throws Exception
   {
      boolean allSnapshotColumns = true;
      if (exportAttrList != null)
      {
         Iterator<CustomFormatAttrLanguage> iter = exportAttrList.iterator();
         while(iter.hasNext() && allSnapshotColumns)
         {
            CustomFormatAttrLanguage cfal = iter.next();
            BformatAttr attr = cfal.getFormatAttr();
            allSnapshotColumns = EPIMUtility.isSnapshotAttr(mro, attr);
         }
      }
      return allSnapshotColumns;
   }

	// Applies the language selected for the job to every multi-language display attribute.
	private BuserPreference getUserPrefToUse(BuserPreference thisUserPref) throws Exception {
		// The same object is returned, so the language is set on the caller's preference itself,
		// including the bUserPreference field, and no copy is made.
		BuserPreference userPref = thisUserPref;
		Blanguage lang = ExportJobSetting.getInstance().getSelectedLanguage(jobId);
		// With no language selected for this job, or no preference, the preference comes back
		// unchanged.
		if (lang != null && thisUserPref != null) {
			Iterator<BuserPrefDisplayAttr> iter = thisUserPref.getBuserPrefDisplayAttrs().iterator();
			BuserPrefDisplayAttr upda = null;
			while(iter.hasNext()) {
				 upda = iter.next();
				 // Attributes with no format attribute or no multi-language flag keep their
				 // current language.
				 if (upda.getBformatAttr() != null && 
						 upda.getBformatAttr().getMultiLangSupportInd() != null && 
						 upda.getBformatAttr().getMultiLangSupportInd() == 1) {
						 upda.setBlanguage(lang);
				 }
			}
			return userPref;
		} else {
			return userPref;
		}
	}

	/**
	 * Loads the items for one batch of ids using this engine's preference, profile, catalog and
	 * security map; batchId is used only in the log lines.
	 */
	private CustomRepositoryItemList getRepositoryItemList (ArrayList<Long> itemIdList, Long batchId, boolean includeAllDynamicAttr, Session session) throws Exception {
		CustomRepositoryItemList repoList = null;
		logger.log(Level.INFO, "Enter batchId="+batchId);
		// The usage flag is set only when levels exist, and it is set on the shared field before
		// the language pass below.
		if (bUserPreference!=null && bUserPreference.getBuserPrefLevels()!=null){
			bUserPreference.setUsageInd(1);
		}
		
		// This must run before the facade call so that multi-language values are read in the job's
		// selected language.
		BuserPreference userPrefToUse = getUserPrefToUse(bUserPreference);
		repoList = repositoryDataFacade.getItemListByItemIdUsingParser(masterDetailObject, itemIdList, null, null, profile, userPrefToUse, includeAllDynamicAttr, baseCatalog,attributeSecurityMap, true,null,bsession);
		
		logger.log(Level.INFO, "Exit batchId="+batchId);
		return repoList;
	}

	private static HashMap<Long, List<BformatAttr>> getLinkedLevels(BuserPreference userPreference, HashMap<Long, BuserPrefLevel> linkedLevelOrderMap, Bsession bsession) throws Exception {
		HashMap<Long, List<BformatAttr>> retVal = null;
		logger.log(Level.INFO, "Enter");
        logger.log(Level.INFO, "Exit");
		return retVal;
	}

    /**
     * Exports one batch of the job whose settings are registered in ExportJobSetting under jobId1.
     * It returns false when the job is aborted or unknown, or when Excel validation stops, and
     * true once the batch is written and counted. Every other failure is rethrown as a
     * CatalogException with the key catalog.error.export. Most instance fields are reassigned from
     * the job settings on each call, so a call must not overlap another batch on the same
     * instance.
     */
    public boolean exportMultiThreadBatch(Long jobId1, Long batchId,
            ArrayList<Long> itemIdList) throws CatalogException {

		logger.log(Level.INFO, "Enter batchId=" + batchId);

		boolean result = true;

        long batchStartTime = System.currentTimeMillis();

        Boolean hasAborted = ExportJobSetting.getInstance().isAborted(jobId1);
        // A null abort state means the job has no registered settings, and it is treated like an
        // abort. The same check is repeated after the settings are loaded and again before every
        // item.
        if (hasAborted == null || hasAborted) {
            return false;
        }
        exportFileFormat = ExportJobSetting.getInstance().getExportFileFormat(jobId1);
        masterDetailObject = ExportJobSetting.getInstance().getMasterDetailObject(jobId1);
        // Replaces the configured default encoding with the job's encoding for this batch.
        encoding = ExportJobSetting.getInstance().getEncoding(jobId1);

        PrintWriter exportFileWriter1 = ExportJobSetting.getInstance().getExportFileWriter(jobId1);
        WritableWorkbook exportExcelFileWriter1 = ExportJobSetting.getInstance().getExportExcelFileWriter(jobId1);
        SXSSFWorkbook exportExcel2007FileWriter1 = ExportJobSetting.getInstance().getExportExcel2007FileWriter(jobId1);

	    // Writers and the master/detail object are validated before a connection or session is
	    // opened, so a failure here throws without anything to close. Format 1 needs the legacy
	    // Excel writer, format 4 needs the streaming Excel 2007 writer, and format 3 (database)
	    // needs only the master/detail object.
	    if(exportFileFormat == 1) {
	        if (masterDetailObject == null ||
	                exportExcelFileWriter1 == null) {
	            logger.log(Level.SEVERE, env.getMessageByLocale("catalog.export.failed", bsession));
	            result = false;
	            Object[] vargs = new Object[] {  };
	            throw new CatalogException("catalog.export",
	                    "catalog.error.export", vargs, bsession);
	        }
	    } else if(exportFileFormat == 4) {
	        if (masterDetailObject == null ||
	                exportExcel2007FileWriter1 == null) {
	            logger.log(Level.SEVERE, env.getMessageByLocale("catalog.export.failed", bsession));
	            result = false;
	            Object[] vargs = new Object[] {  };
	            throw new CatalogException("catalog.export",
	                    "catalog.error.export", vargs, bsession);
	        }
			} else if (exportFileFormat == 3) {
				if (masterDetailObject == null) {
					logger.log(Level.SEVERE, env.getMessageByLocale("catalog.export.failed", bsession));
					result = false;
					Object[] vargs = new Object[] {};
					throw new CatalogException("catalog.export",
							"catalog.error.export", vargs, bsession);
				}
			}

		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;

		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

            logFileWriter = ExportJobSetting.getInstance().getLogFileWriter(jobId1);

            projectionList = ExportJobSetting.getInstance().getProjectionList(jobId1);
            projectionFlag = ExportJobSetting.getInstance().getProjectionFlag(jobId1);
            exportHistoryVO = ExportJobSetting.getInstance().getExportHistoryVO(jobId1);

            bUserPreference = ExportJobSetting.getInstance().getBUserPreference(jobId1);
            dbOutputTableName = ExportJobSetting.getInstance().getDbOutputTableName(jobId1);

            exportAttributeList = ExportJobSetting.getInstance().getAttributeList(jobId1);
            attachmentIndicator = ExportJobSetting.getInstance().getAttachmentInd(jobId1);
            exportItemStateField = ExportJobSetting.getInstance().getExportItemStateField(jobId1);
            attributeSecurityMap = ExportJobSetting.getInstance().getAttributeSecurityMap(jobId1);

            BlinkRelationship linkRel = ExportJobSetting.getInstance().getExtendedLinkRel(jobId1);
            String includeExtAttrsInd = ExportJobSetting.getInstance().getIncludeExtendedAttrsInd(jobId1);
            pendingRequestAsOfDate = ExportJobSetting.getInstance().getPendingRequestAsOfDate(jobId1);

            HashMap<Long, String> extendedAttrColumns = ExportJobSetting.getInstance().getExtendedAttrColumns(jobId1);
            BformatAttr dynamicAttr = ExportJobSetting.getInstance().getDynamicAttr(jobId1);
            jobId = jobId1;

			this.linkedLevelOrderMap = new HashMap<Long, BuserPrefLevel>();
			this.linkedLevelMap = getLinkedLevels(bUserPreference,
					linkedLevelOrderMap, bsession);

			// Taken from the job settings on every batch, not carried over from an earlier call on
			// this instance.
			this.isRowsWritten = ExportJobSetting.getInstance().checkIfUsedFirst(jobId1);
            // Get objectSet from job history
            Long jobObjectSetId = ExportJobSetting.getInstance().getJobObjectSetId(jobId1);
            
            // Checked again after the settings load and before the catalog is resolved for the
            // profile's format type.
            hasAborted = ExportJobSetting.getInstance().isAborted(jobId1);
            if (hasAborted == null || hasAborted) {
                return false;
            }
			profile = masterDetailObject.getMasterRepository().getBprofile();
			baseCatalog = CatalogFactory.getInstance().getCatalog(
					profile.getFormatTypeCode(), bsession);

			initializeExportSettings();

			BaseExternalExportFunction ehp = getExternalExportClass();

			// An abort found here is recorded against the job id from the export history before
			// the method returns.
			if (checkAbortStatus()) {
                ExportJobSetting.getInstance().abort(exportHistoryVO.getBjob().getJobId());
				return false;
			}

            // check if we need to use multiple output files
            boolean useMultipleOutputFiles = false;
            // Multiple output files are used only when the indicator is exactly "1", no fixed
            // extended columns were configured and there is no dynamic attribute. In that mode
            // each taxonomy node gets its own file with its own column set. Because the fixed
            // column map is empty, the batch-wide extended query further down is skipped and a
            // per-item query runs in the loop instead.
            if (includeExtAttrsInd != null && includeExtAttrsInd.equals("1")
                    && (extendedAttrColumns == null || extendedAttrColumns
                            .size() == 0) && dynamicAttr == null) {
                useMultipleOutputFiles = true;
            }

            logger.log(
                    Level.INFO,
                    MessageHelper.formatMessage(
                            env.getMessageByLocale("catalog.batch.start",
                                    bsession), Calendar.getInstance().getTime(),
                            String.valueOf(batchId)));
            writeLog(MessageHelper.formatMessage(
                    env.getMessageByLocale("catalog.batch.start", bsession),
                    Calendar.getInstance().getTime(), String.valueOf(batchId)));

            logger.log(Level.INFO, "Query for items in batch batchId=" + batchId);
            long batchProcessed = 0;
            boolean includeAllDynamicAttr = false;
            // A dynamic attribute makes the item query include all dynamic attributes.
            if (dynamicAttr != null) {
                includeAllDynamicAttr = true;
            } 
            
            CustomRepositoryItemList repoList =
                    getRepositoryItemList(itemIdList, batchId, includeAllDynamicAttr, session);
            
            if (checkAbortStatus()) {
                ExportJobSetting.getInstance().abort(exportHistoryVO.getBjob().getJobId());
                return false;
            }
            
            BtextSearchConfig requestSearchConfig = null;
            
            // Error items are added to the history error count and each message is written to the
            // job log.
            if (repoList != null && repoList.getErrorItems() != null) {
                if (repoList.getErrorItems().size() > 0) {
                    ExportJobSetting.getInstance().updateExportHistoryErrorCount(jobId1, repoList.getErrorItems().size());
                    Iterator<String> errorIter = repoList.getErrorItems().iterator();
                    while (errorIter.hasNext()) {
                        String errorMsg = errorIter.next();
                        writeLog(errorMsg);
                    }
                }
                // Apply pending values to the items if we're exporting an objectSet
                if (jobObjectSetId != null) {
                    PendingRequestFacade.getNewInstance().applyPendingValueToItemList(repoList
                            .getItemsCustomRepostoryItemList(), jobObjectSetId, bsession);
                } else if (pendingRequestAsOfDate != null) {
                    // Similar to objectSet workflow, convert date to BsearchConfigAttr to apply pending
                    requestSearchConfig = new BtextSearchConfig();
                    requestSearchConfig.setBmasterRepository(masterDetailObject.getMasterRepository());
                    Set<BtextSearchConfigAttr> searchConfigAttrSet = new HashSet<BtextSearchConfigAttr>();
                    BtextSearchConfigAttr searchConfigAttr = new BtextSearchConfigAttr();
                    searchConfigAttr.setSearchTypeCode(new Long(-200L));
                    searchConfigAttr.setDefaultValue(pendingRequestAsOfDate);
                    searchConfigAttr.setTextSearchConfigAttrId(new Long(-1L));
                    searchConfigAttrSet.add(searchConfigAttr);
                    requestSearchConfig.setBtextSearchConfigAttrs(searchConfigAttrSet);
                    
                    PendingRequestFacade.getNewInstance().applyPendingValueToItemList(repoList
                            .getItemsCustomRepostoryItemList(), requestSearchConfig, bsession);
                }
            }

            // Starts as an empty map rather than null, so the row writers always receive a map
            // even when no extended columns are configured.
            HashMap<Long, HashMap<String, String>> extendedAttrData = new HashMap<Long, HashMap<String, String>>();

            if (repoList != null && repoList.getItems() != null
                    && (extendedAttrColumns != null)
                    && extendedAttrColumns.size() > 0) {

                String itemIdINList = composeItemIdList(repoList.getItemsCustomRepostoryItemList());
                // Run MSL extended attribute query

                extendedAttrData = repositoryDataFacade.getExtendedAttrData(
                        masterDetailObject, extendedAttrColumns, linkRel, itemIdINList, pendingRequestAsOfDate, requestSearchConfig, bsession);

            }
            

            if (exportFileFormat == 1) {
                // ############ Excel Export #################
                try {
                    // Drops the last four characters of the history filename. For example,
                    // "orders.xls" gives "orders", and the batch 7 media folder becomes
                    // "orders_Media_7". A filename shorter than four characters throws, and that
                    // exception is rethrown as catalog.error.export.
                    exportFileName = exportHistoryVO.getFilename().substring(
                            0,
                            exportHistoryVO.getFilename().length() - 4);

                    mediaFolderName = exportFileName + "_Media_" + batchId;

                    String repoName = masterDetailObject.getMasterRepository().getName();
                    String userPrefName = bUserPreference != null ? bUserPreference.getName() : null;

                    batchProcessed = ExportJobSetting.getInstance().exportExcel(jobId1, batchId, exportExcelFileWriter1,
                        repoList, batchProcessed,
                        exportFileName,
                        mediaFolderName, logger,
                        abortFlag, exportHistoryVO,
                        jobsFacade, exportItemStateField,
                        exportAttributeList, ehp, repoName, userPrefName, extendedAttrColumns, 
                        extendedAttrData, useMultipleOutputFiles, bsession, conn);
                } catch (ValidationStopException e) {
                    return false;
                }
            } else if (exportFileFormat == 4) {
                // ############ Excel 2007 Export #################
                try {
                    // Drops the last five characters, so "orders.xlsx" gives "orders".
                    exportFileName = exportHistoryVO.getFilename().substring(
                            0,
                            exportHistoryVO.getFilename().length() - 5);

                    mediaFolderName = exportFileName + "_Media_" + batchId;

                    String repoName = masterDetailObject.getMasterRepository().getName();
                    String userPrefName = bUserPreference != null ? bUserPreference.getName() : null;

                    batchProcessed = ExportJobSetting.getInstance().exportExcel2007(jobId1, batchId, exportExcel2007FileWriter1,
                        repoList, batchProcessed, 
                        exportFileName, 
                        mediaFolderName, logger,
                        abortFlag, exportHistoryVO, 
                        jobsFacade, exportItemStateField,
                        exportAttributeList, ehp, repoName, userPrefName, extendedAttrColumns, 
                        extendedAttrData, useMultipleOutputFiles, bsession, conn);
                } catch (ValidationStopException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                // #############Non-Excel Export ###################

                if (repoList != null && repoList.getItems() != null) {
                    ArrayList<String> additionalColumnNames = null;
    
                    String repoName = masterDetailObject.getMasterRepository().getName();
                    String userPrefName = bUserPreference != null ? bUserPreference.getName() : null;
    
                    // Call external export header function
                    if (ehp != null) {
                        // A failing header call is ignored, which leaves the extra column names
                        // null. The per-item extra-data call below is then skipped for the whole
                        // batch.
                        try {
                            additionalColumnNames = ehp.doExtraHeader(repoName,
                                    userPrefName, pendingRequestAsOfDate, bsession);
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
    
                    exportLinksFileWriterMap = ExportJobSetting.getInstance().getExportLinksFileWriterMap(jobId1);

                    // Get the prefix of the file to construct the media
                    // folder names
                    exportFileName = exportHistoryVO.getFilename().substring(0, exportHistoryVO.getFilename().length() - 4);
                    mediaFolderName =  exportFileName + "_Media_" + batchId;
                   
                    // if export is to database, construct Insert query
                    PreparedStatement dbStmt = null;
                    // The database insert statement is prepared once per batch, reused for every
                    // item and closed after the loop.
                    if (exportFileFormat == 3) {
                        dbStmt = constructDBInsert(additionalColumnNames,
                                extendedAttrColumns, conn);
                    }
                    logger.log(Level.INFO,
                            "Loop through items batchId = " + batchId);
    
                    Iterator<CustomRepositoryItem> iter = repoList.getItemsCustomRepostoryItemList().iterator();
                    while (iter.hasNext()) {
                        CustomRepositoryItem itemData = iter.next();

                        // set CurrentSession for item data
                        itemData.setCurSession(bsession);
    
                        // abortFlag is checked before the shared abort state. Either one ends the
                        // batch without flushing the file or saving the count.
                        if (abortFlag) {
                            ExportJobSetting.getInstance().abort(exportHistoryVO.getBjob().getJobId());
                            return false;
                        }  

                        hasAborted = ExportJobSetting.getInstance().isAborted(jobId1);
                        if (hasAborted == null || hasAborted) {
                            return false;
                        }
                        // Counted before the row is written. An exception while writing propagates
                        // out of the method and leaves this count unsaved.
                        batchProcessed++;
                        
                        logger.log(Level.FINEST, "\twrite out export of item "
                                        + itemData.getItemId()
                                        + " in  batchId "
                                        + batchId + " row # "
                                        + batchProcessed);
    
                        // get additional column data form external
                        // function
                        ArrayList<OrderedHashMap<Long, ArrayList<String>>> additionalColumnsData = null;

                        // Extra data is requested only when the header step returned at least one
                        // column. A failure is logged and the item is still written without extra
                        // data.
                        if (ehp != null && additionalColumnNames != null && additionalColumnNames.size() > 0) {
                            try {
                                additionalColumnsData = ehp.doExtraData(repoName, userPrefName, itemData);
                            } catch (Exception e) {
                                logger.severe("Error calling external export function:", e);
                            }
                        }

                        // Outside multiple-file mode every item is counted in the main file.
                        if (useMultipleOutputFiles) {
                            // Get the values of this item for the taxonomy
                            // node attribute
                            String taxNodeValue =  repositoryDataFacade.getTaxonomyNodeValueFromItemData(itemData, masterDetailObject);
    
                            // Items with no taxonomy node value go to the main export file and are
                            // counted there.
                            if (taxNodeValue == null
                                    || taxNodeValue.length() == 0) {
                                // The taxonomy node value is null or empty
                                // string
                                // Write out all item data to the bottom
                                // of the export file
                                exportFileWriter1 = ExportJobSetting.getInstance().getExportFileWriter(jobId1);
                                ExportJobSetting.getInstance().incrementItemCountInMainFile(jobId1);
                            } else {
                                // Retrieve extended attribute name list
                                // for this taxonomy node
                                ArrayList<String> nameList =
                                        repositoryDataFacade.getExtendedAttrNameList(masterDetailObject, linkRel,
                                                taxNodeValue, bsession);
                                // In multiple-file mode the column map and the extended data are
                                // replaced for every item, so each row is written with the columns
                                // of its own taxonomy node.
                                extendedAttrColumns = setUpExtendedAttrColumnsMap(nameList);

                                // Get item IDs for extended attr query
                                extendedAttrData = new HashMap<Long, HashMap<String, String>>();

                                // The extended query for a single item uses just that item's id as
                                // the IN list.
                                String itemIdINList = new StringBuilder().append(
                                                itemData.getItemId()
                                                        .intValue()).toString();
                                // Run MSL extended attribute query

                                extendedAttrData = repositoryDataFacade.getExtendedAttrData(
                                                masterDetailObject,
                                                extendedAttrColumns,
                                                linkRel,
                                                itemIdINList,
                                                pendingRequestAsOfDate,
                                                requestSearchConfig,
                                                bsession);
    
                                // Get the file writer for this taxonomy
                                // node
                                String fileExt = "csv";
                                // Per-node files use "xml" only for format 2; every other format
                                // gets "csv".
                                if (exportFileFormat == 2) {
                                    fileExt = "xml";
                                } 
                                // Get a separate output file for this
                                // taxonomy node.
                                exportFileWriter1 = getExportFileWriter(jobId1, taxNodeValue, extendedAttrColumns, 
                                    fileExt, additionalColumnNames, session);
                                // If no writer could be obtained for this node, the item falls
                                // back to the main file and is counted there.
                                if (exportFileWriter1 == null) {
                                    // fail to get the file writer for
                                    // this taxonomy node
                                    // Write out all item data to the
                                    // bottom of the export file
                                    exportFileWriter1 = ExportJobSetting.getInstance().getExportFileWriter(jobId1);
                                    ExportJobSetting.getInstance().incrementItemCountInMainFile(jobId1);
                                }

                            }
                        } else {
                            ExportJobSetting.getInstance().incrementItemCountInMainFile(jobId1);
                        }

                        // Now write out the product data row
                        if (exportFileFormat == 2) {
                            // #######XML Export#############
                            exportXMLItemData(itemData,
                                    exportFileWriter1,
                                    additionalColumnNames,
                                    additionalColumnsData, extendedAttrColumns, 
                                    extendedAttrData, useMultipleOutputFiles, conn);
                        } else if (exportFileFormat == 3) {
                            // ########## Database Export###############
                            exportDBItemData(itemData,
                                    exportFileWriter1,
                                    additionalColumnNames,
                                    additionalColumnsData, extendedAttrColumns, 
                                    extendedAttrData, dbStmt, conn);
                        } else if (exportFileFormat == 9) {
                            // ########## JSON Export###############
                            exportItemDataJSON(itemData, exportFileWriter1, exportLinksFileWriterMap,
                                    additionalColumnsData, extendedAttrColumns, extendedAttrData,
                                    useMultipleOutputFiles, session, conn);
                        } else {
                            // ########### CSV Export ##################
                            exportItemData(itemData,
                                    exportFileWriter1,
                                    exportLinksFileWriterMap,
                                    additionalColumnsData, extendedAttrColumns, 
                                    extendedAttrData, useMultipleOutputFiles, session, conn);
                        }
                        // add item to batchItemState table
                        try {
                            logger.log(Level.FINEST,
                                    "\tadd item to batch item state table batchId="
                                            + batchId);
                            BbatchItemState batchItemState = new BbatchItemState();
                            batchItemState.setJobId(jobId1);
                            batchItemState.setBatchId(batchId);
                            batchItemState.setItemId(itemData.getItemId());
                            batchItemState.setStatus(new Long(1L));
    
                            jobsFacade.storeBatchItemState(batchItemState, bsession);
                        } catch (CatalogException ex) {
                            logger.log(Level.FINEST,
                                    "\terror add item to batch item state table batchId="
                                            + batchId, ex);
                        }
                    }
                    // close preparedStatement (if used)
                    if (dbStmt != null) {
                        dbStmt.close();
                    }
                }
                // Only the writer assigned last is flushed here. In multiple-file mode that is the
                // writer used by the last item. A flush failure is logged and does not fail the
                // batch.
                try {
                    flushExportFile(exportFileWriter1);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception flush export file:"
                            + ex.getMessage());
                }
            }
            // update batch status counts

            logger.log(Level.INFO,
                    "\tupdate batch status counts batchId=" + batchId);
            logger.log(
                    Level.INFO,
                    MessageHelper.formatMessage(
                            env.getMessageByLocale("catalog.batch.processed",
                                    bsession), Calendar.getInstance().getTime(),
                            String.valueOf(batchId), String
                                    .valueOf((System.currentTimeMillis() - batchStartTime))));
            writeLog(MessageHelper.formatMessage(
                    env.getMessageByLocale("catalog.batch.processed", bsession),
                    Calendar.getInstance().getTime(), String.valueOf(batchId),
                    String.valueOf((System.currentTimeMillis() - batchStartTime))));
            flushLog();
            // Adds this batch's processed count to the export history before its status is
            // updated.
            ExportJobSetting.getInstance().updateExportHistoryCount(jobId1, batchProcessed);

            updateExportHistoryStatus();
        } catch (CatalogException ex) {
            ex.printStackTrace();
            logger.log(
                    Level.SEVERE,
                    env.getMessageByLocale("catalog.export.failed", bsession)
                            + ex.getMessage());
            result = false;
			writeLog(env.getMessageByLocale("catalog.export.failed", bsession));
			Object[] vargs = new Object[] {};
            throw new CatalogException("catalog.export",
                    "catalog.error.export", vargs, ex, bsession);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(
                    Level.SEVERE,
                    env.getMessageByLocale("catalog.export.failed", bsession)
                            + ex.getMessage());
            result = false;
			writeLog(env.getMessageByLocale("catalog.export.failed", bsession));
			Object[] vargs = new Object[] {};
			throw new CatalogException("catalog.export",
					"catalog.error.export", vargs, ex, bsession);
		} finally {
			logger.log(Level.INFO, "Exit batchId=" + batchId);

			// An exception thrown from this finally block replaces any CatalogException already
			// propagating from the catch blocks above. The session is closed before the
			// connection. Errors while closing the connection are ignored.
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[] {};
				throw new CatalogException("catalog.export",
						"catalog.error.export", vargs, e, bsession);
			}

			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {

			}
		}
		return result;

    }

    /**
     * Get tax-node specific export file writer
     * @param exportJobId ExportJob Id
     * @param taxNodeValue tax node value
     * @param extendedAttrColumns The extended attribute columns
     * @param fileExtension The file name extension
     * @param additionalColumns The list of additional columns to be added to the file
     * @param session Hibernate session
     * @return PrintWriter  export file writer
     * @throws Exception throws exception
     */
    protected synchronized PrintWriter getExportFileWriter(Long exportJobId, String taxNodeValue, HashMap<Long, String> extendedAttrColumns,
            String fileExtension, ArrayList<String> additionalColumns, Session session) throws Exception {
        // Get the tax-node file map of this job; it may be null.
        HashMap<String,PrintWriter> taxNodeExportFileMap = ExportJobSetting.getInstance().getTaxNodeExportFileMap(exportJobId);
        BformatAttr dynamicAttr = ExportJobSetting.getInstance().getDynamicAttr(exportJobId);

        // Synchronized so two threads on this engine cannot both miss the lookup for one node and
        // open two writers for it.
        if (taxNodeExportFileMap != null) {
            exportFileWriter = taxNodeExportFileMap.get(taxNodeValue);
        }

        if (exportFileWriter == null) {
            // The file is named after the tax node, so node "A1" with extension "csv" writes to
            // "A1.csv".
            exportFileWriter = createExportWriter(taxNodeValue + "." + fileExtension);

            if (taxNodeExportFileMap == null) {
                taxNodeExportFileMap = new HashMap<String, PrintWriter>();
            }

            // The map is stored back for the job so later rows for the same node reuse this writer
            // instead of reopening the file.
            taxNodeExportFileMap.put(taxNodeValue, exportFileWriter);
            ExportJobSetting.getInstance().setTaxNodeExportFileMap(exportJobId, taxNodeExportFileMap);

            // The header is written only when the file is first opened, so each tax-node file gets
            // exactly one header row.
            this.exportHeader(exportJobId, exportFileFormat, null, null, this.exportFileWriter, null, additionalColumns, extendedAttrColumns, session, dynamicAttr, false);
        }
        return exportFileWriter;
    }

    /**
     * Closes all tax-node and file writers registered for the job.
     *
     * @param exportJobId ExportJob Id
     * @throws Exception throws exception
     */
    protected synchronized void closeAllExportFileWriters(Long exportJobId) throws Exception {
        HashMap<String, PrintWriter> taxNodeExportFileMap = ExportJobSetting.getInstance().getTaxNodeExportFileMap(exportJobId);
        PrintWriter pw = null;
        // Null or empty maps are skipped; every writer present is closed, tax-node writers first,
        // then the general file writers.
        if (taxNodeExportFileMap != null && taxNodeExportFileMap.size() > 0) {
            Iterator<String> iter = taxNodeExportFileMap.keySet().iterator();
            while (iter.hasNext()) {
                String taxNode = iter.next();
                pw = taxNodeExportFileMap.get(taxNode);
                pw.close();
            }
        }

        Hashtable<String, PrintWriter> fileWriterMap = ExportJobSetting.getInstance().getFileWriterMap(exportJobId);
        if (fileWriterMap != null && fileWriterMap.size() > 0) {
            Iterator<String> iter = fileWriterMap.keySet().iterator();
            while (iter.hasNext()) {
                String node = iter.next();
                pw = fileWriterMap.get(node);
                pw.close();
            }
        }
    }

    /**
     * Compose item id list from a list of repositoryitems
     */
    private static String composeItemIdList(ArrayList<CustomRepositoryItem> repoItems) throws Exception {
    	String itemIdList = "";
    	
    	// Null or empty input yields an empty string.
    	if (repoItems!=null && repoItems.size()>0 ) {
    		Iterator<CustomRepositoryItem> iter = repoItems.iterator();
    		boolean first = true;
    		while (iter.hasNext()) {
    			CustomRepositoryItem cri = iter.next();
    			if (first) {
    				first = false;
    			} else {
    				itemIdList += ", ";
    			}
    			// Ids are joined with ", ", so ids 3, 7 and 12 give "3, 7, 12".
    			itemIdList += cri.getItemId().intValue();
    		}
    	}
    	
    	return itemIdList;
    }

    /**
     * Tells whether the history's job is a temporary saved-set population job.
     */
    private boolean isTemporarySavedSet(BjobHistory theExportHistoryVO)
			throws CatalogException {
    	
    	boolean retVal = false;
    	
    	logger.log(Level.INFO,"Enter jobId="+jobId);
    	// A missing history or job counts as not temporary, and the facade is not consulted.
    	if (theExportHistoryVO!=null 
    			&& theExportHistoryVO.getBjob()!=null) {
    		
    		Bjob job = theExportHistoryVO.getBjob();
    		retVal = jobsFacade.isSpecialPopulationJob(job, "_TEMP_SS");
    	} 
    	
    	return retVal;
    
    }

    /**
     * Finishes a multi-threaded export job: writes the footers, closes the writers,
     * zips and transmits the output and removes a temporary saved set.
     *
     * @param jobId1
     * @param theExportHistoryVO
     * @return BjobHistory
     * @throws CatalogException
     */
    public BjobHistory exportFinalizeMultiThread(final Long jobId1, final BjobHistory theExportHistoryVO) throws CatalogException {
        CatalogExportEngine.logger.log(Level.INFO, "Enter jobId=" + jobId1);
        // Per-job state, writers included, is held in ExportJobSetting keyed by job id and read
        // from there, not from this instance's fields.
        exportFileFormat = ExportJobSetting.getInstance().getExportFileFormat(jobId1);

        masterDetailObject = ExportJobSetting.getInstance().getMasterDetailObject(jobId1);

        final PrintWriter exportFileWriter = ExportJobSetting.getInstance().getExportFileWriter(jobId1);

        final WritableWorkbook exportExcelFileWriter = ExportJobSetting.getInstance().getExportExcelFileWriter(jobId1);

        final SXSSFWorkbook exportExcel2007FileWriter = ExportJobSetting.getInstance().getExportExcel2007FileWriter(jobId1);

        final HashMap<BlinkRelationship, PrintWriter> exportLinksFileWriterMap = ExportJobSetting.getInstance().getExportLinksFileWriterMap(
                jobId1);

        // Worked out from the history passed in, before its status is changed below.
        final boolean isTempSavedSet = isTemporarySavedSet(theExportHistoryVO);

        final boolean createZipFileFlag = ExportJobSetting.getInstance().getCreateZipFileFlag(jobId1);

        // Format 1 is written through a jxl workbook and format 4 through a streaming POI
        // workbook; every other format uses the plain text writer. When the writer a format needs
        // is missing, the history is returned unchanged: no status update, no zip, no saved set
        // removal and no log close.
        if (exportFileFormat == 1) {
            if (masterDetailObject == null || exportExcelFileWriter == null) {
                CatalogExportEngine.logger.log(Level.INFO, "JobId=" + jobId1 + " did not initialize exportExcelFileWriter.");
                return theExportHistoryVO;
            }
        } else if (exportFileFormat == 4) {
            if (masterDetailObject == null || exportExcel2007FileWriter == null) {
                CatalogExportEngine.logger.log(Level.INFO, "JobId=" + jobId1 + " did not initialize exportExcel2007FileWriter.");
                return theExportHistoryVO;
            }
        } else if (exportFileFormat != 3) {
            if (masterDetailObject == null || exportFileWriter == null) {
                CatalogExportEngine.logger.log(Level.INFO, "JobId=" + jobId1 + " did not initialize exportExcelFileWriter.");
                return theExportHistoryVO;
            }
        } else if (masterDetailObject == null) {
            CatalogExportEngine.logger.log(Level.INFO, "JobId=" + jobId1 + " did not initialize exportExcelFileWriter.");
            return theExportHistoryVO;
        }

        // Must stay ahead of any writeLog call, since the log goes through logFileWriter and the
        // status checks below read exportHistoryVO.
        this.exportHistoryVO = theExportHistoryVO;
        this.logFileWriter = ExportJobSetting.getInstance().getLogFileWriter(jobId1);
        this.initializeExportSettings();

        // set the final status
        if (this.exportHistoryVO != null && this.exportHistoryVO.getJobHistoryId() != null && this.exportHistoryVO != null
                && this.exportHistoryVO.getStatus() != null) {

            // check if the job was aborted
            if (this.exportHistoryVO.getStatus().longValue() == EPIMConstants.EXPORT_JOB_ABORT_ATTEMPT.longValue()
                    || this.exportHistoryVO.getStatus().longValue() == EPIMConstants.EXPORT_JOB_ABORTED.longValue()) {
                this.writeLog(CatalogExportEngine.env.getMessageByLocale("catalog.export.aborted", this.bsession));

                this.exportHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_ABORTED);
            } else if (this.exportHistoryVO.getStatus().longValue() == EPIMConstants.EXPORT_JOB_ERROR.longValue()
                    || this.exportHistoryVO.getStatus().longValue() == EPIMConstants.EXPORT_JOB_QUEUE.longValue()) {
                this.writeLog(CatalogExportEngine.env.getMessageByLocale("catalog.export.failed", this.bsession));

                this.exportHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_ERROR);
            } else if (this.exportHistoryVO.getStatus().longValue() == EPIMConstants.EXPORT_JOB_COMPLETED.longValue()
                    || this.exportHistoryVO.getStatus().longValue() == EPIMConstants.EXPORT_JOB_RUNNING.longValue()) {
                // write the footer out to the file
                if (exportFileFormat != 1
                        && exportFileFormat != 4) {
                    if (exportFileFormat == 2) {
                        this.exportXmlFooter(exportFileWriter);
                    } else if (exportFileFormat == 9) {
                        this.exportJSONFooter(exportFileWriter);
                    } else {
                        this.exportFooter();
                    }
                }

                this.writeLog(CatalogExportEngine.env.getMessageByLocale("catalog.export.success", this.bsession));

                this.exportHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_COMPLETED);
            }
            // Written for every status that was present, with the processed count and the total
            // item count as the two message arguments.
            this.writeLog(MessageHelper.formatMessage(CatalogExportEngine.env.getMessageByLocale("catalog.export.processed", this.bsession),
                    String.valueOf(this.exportHistoryVO.getProcessingCount()), String.valueOf(this.exportHistoryVO.getTotalItems())));
        }

        // Link file writers are closed whatever the final status, so aborted jobs also release
        // them.
        if (exportLinksFileWriterMap != null && exportLinksFileWriterMap.size() > 0) {
            final Iterator<BlinkRelationship> iter = exportLinksFileWriterMap.keySet().iterator();
            while (iter.hasNext()) {
                final BlinkRelationship lr = iter.next();
                final PrintWriter writer = exportLinksFileWriterMap.get(lr);
                this.closeExportFile(writer);
            }
        }

        if (exportFileFormat == 1) {
            try {
                this.writeExportFile(exportExcelFileWriter);
                this.closeExportFile(exportExcelFileWriter);

                final Hashtable<String, WritableWorkbook> fileWriterMap = ExportJobSetting.getInstance().getFileWritableWorkbookMap(jobId1);
                if (fileWriterMap != null && fileWriterMap.size() > 0) {
                    final Iterator<String> iter = fileWriterMap.keySet().iterator();
                    while (iter.hasNext()) {
                        final String node = iter.next();
                        final WritableWorkbook eWriter = fileWriterMap.get(node);
                        // Each per-node workbook is written before it is closed. The first
                        // WriteException or IOException stops the loop and is rethrown as a
                        // CatalogException.
                        eWriter.write();
                        eWriter.close();

                    }

                }

            } catch (final WriteException e) {
                this.writeLog(CatalogExportEngine.env.getMessageByLocale("catalog.export.error", this.bsession));
                // The message takes no arguments; the cause goes into the CatalogException.
                final Object[] vargs = {};
                throw new CatalogException("catalog.export", "catalog.error.export", vargs, e, this.bsession);
            } catch (final IOException e) {
                this.writeLog(CatalogExportEngine.env.getMessageByLocale("catalog.export.error", this.bsession));
                final Object[] vargs = {};
                throw new CatalogException("catalog.export", "catalog.error.export", vargs, e, this.bsession);
            }
        } else if (exportFileFormat == 4) {

            try {

                final int dataFormatInd = ExportJobSetting.getInstance().getDataFormatInd(jobId1);
                OrderedHashMap<String, ArrayList<BformatAttr>> taxonomyNodeToDynAttrListMap = null;
                // The CatalogAttrs and Lists sheets are added only when the data format indicator
                // is 1. Any failure in building them is printed and swallowed, so the data
                // workbook is still saved.
                if (dataFormatInd == 1) {
                    taxonomyNodeToDynAttrListMap = new OrderedHashMap<String, ArrayList<BformatAttr>>();
                    try {
                        final Sheet catlogAttrsSheet = exportExcel2007FileWriter.createSheet("CatalogAttrs");
                        final Sheet codeSetListSheet = exportExcel2007FileWriter.createSheet("Lists");

                        final ArrayList<CustomFormatAttrLanguage> curExportAttributeList = ExportJobSetting.getInstance().getAttributeList(jobId1);

                        final BformatAttr dynAttr = ExportJobSetting.getInstance().getDynamicAttr(jobId1);
                        BformatAttr curCtrlAttr = dynAttr;
                        BformatAttr attr = null;

                        // With no configured dynamic attribute, the first export attribute that
                        // has a dynamic association becomes the control attribute. If none has
                        // one, the taxonomy sheet stays empty.
                        if (curCtrlAttr == null) {
                            final Iterator<CustomFormatAttrLanguage> iter = curExportAttributeList.iterator();
                            while (iter.hasNext()) {
                                final CustomFormatAttrLanguage cfal = iter.next();
                                attr = cfal.getFormatAttr();
                                if (attr.getBdynAssoc() != null) {
                                    curCtrlAttr = attr;
                                    break;
                                }
                            }
                        }

                        // A null control value selects the format rules for the main workbook; the
                        // per-value workbooks below pass their own value.
                        final ExportJobSetting.Excel2007FormatRulesObj excel2007FormatRulesObj = ExportJobSetting.getInstance().getExcel2007FormatRulesObj(
                                jobId1, null);

                        if (curCtrlAttr != null) {
                            CatalogExportEngine.updateTaxonamyNodeToDynAttrListMap(curCtrlAttr, taxonomyNodeToDynAttrListMap, this.bsession);
                            if (taxonomyNodeToDynAttrListMap != null && taxonomyNodeToDynAttrListMap.size() > 0) {
                                ExportJobSetting.getInstance()
                                        .doExportExcel2007TaxonomyInfo((SXSSFSheet) catlogAttrsSheet, curCtrlAttr, taxonomyNodeToDynAttrListMap,
                                                excel2007FormatRulesObj, this.bsession);
                            }
                        }

                        // createSheet appends, so sheet 0 stays the first sheet the workbook
                        // already held rather than either sheet created above.
                        ExportJobSetting.getInstance().doExportExcel2007CodeSetAndFormula(jobId1, exportExcel2007FileWriter,
                                exportExcel2007FileWriter.getSheetAt(0), (SXSSFSheet) codeSetListSheet, curExportAttributeList, dynAttr,
                                null, excel2007FormatRulesObj, ExportJobSetting.getInstance().getExportItemStateField(jobId1), this.bsession);
                    } catch (final Exception ex1) {
                        ex1.printStackTrace();
                    }

                }

                final String filename = ExportJobSetting.getInstance().getExportHistoryVO(jobId1).getFilename();
                // Strips the five characters of ".xlsx", so "items.xlsx" gives "items". The
                // workbook is then written as items.xlsx inside a directory also named "items"
                // under the output path.
                this.exportFileName = filename.substring(0, filename.length() - 5);
                String exportFileFullPath = FileUtility.getValidPathString(CatalogExportEngine.outputPath) + FileUtility.getValidPathString(this.exportFileName)
						+ this.exportFileName + ".xlsx";
                CatalogExportEngine.logger.log(Level.INFO, "xlsx File path:" + exportFileFullPath + " exportFileName = " + this.exportFileName);
                File f = new File(FileUtility.getValidPathString(CatalogExportEngine.outputPath) + FileUtility.getValidPathString(this.exportFileName));
                // mkdir only creates the last path element, and its result is not checked; an
                // existing directory is fine. The parent output path must already exist or the
                // stream below fails.
                f.mkdir();
                FileOutputStream xlsxOut = new FileOutputStream(exportFileFullPath);
                exportExcel2007FileWriter.write(xlsxOut);
                xlsxOut.close();
                try {
                    // The temp files are removed only after the workbook has been written and the
                    // stream closed, so a failure here is ignored and the output stays.
                    this.deleteSXSSFTempFiles(exportExcel2007FileWriter);
                } catch (final Exception ex) {
                }

                // Each control value has its own workbook. It reuses the taxonomy map built for
                // the main workbook, which is filled only when the indicator is 1 and a control
                // attribute was found.
                final Hashtable<String, SXSSFWorkbook> fileWriterMap = ExportJobSetting.getInstance().getFileSXSSFWorkbookMap(jobId1);
                if (fileWriterMap != null && fileWriterMap.size() > 0) {
                    final BformatAttr dynAttr = ExportJobSetting.getInstance().getDynamicAttr(jobId1);

                    final ArrayList<CustomFormatAttrLanguage> curExportAttributeList = ExportJobSetting.getInstance().getAttributeList(jobId1);
                    final Iterator<String> iter = fileWriterMap.keySet().iterator();

                    while (iter.hasNext()) {
                        final String dynamicControlValue = iter.next();
                        final SXSSFWorkbook eWriter = fileWriterMap.get(dynamicControlValue);
                        if (dataFormatInd == 1) {
                            try {
                                final ExportJobSetting.Excel2007FormatRulesObj excel2007FormatRulesObj = ExportJobSetting.getInstance()
                                        .getExcel2007FormatRulesObj(jobId1, dynamicControlValue);
                                final Sheet catlogAttrsSheet = eWriter.createSheet("CatalogAttrs");
                                final Sheet codeSetListSheet = eWriter.createSheet("Lists");
                                if (taxonomyNodeToDynAttrListMap != null && taxonomyNodeToDynAttrListMap.size() > 0) {
                                    ExportJobSetting.getInstance()
                                            .doExportExcel2007TaxonomyInfo((SXSSFSheet) catlogAttrsSheet, dynAttr, taxonomyNodeToDynAttrListMap,
                                                    excel2007FormatRulesObj, this.bsession);
                                }

                                ExportJobSetting.getInstance().doExportExcel2007CodeSetAndFormula(jobId1, eWriter,
                                        eWriter.getSheetAt(0), (SXSSFSheet) codeSetListSheet, curExportAttributeList, dynAttr,
                                        dynamicControlValue, excel2007FormatRulesObj,
                                        ExportJobSetting.getInstance().getExportItemStateField(jobId1), this.bsession);
                            } catch (final Exception ex1) {
                                ex1.printStackTrace();
                            }

                        }
                        // The directory is the name worked out for the main workbook above, so it
                        // matches the directory created there.
                        final String dir = this.exportFileName;
                        // Each per-value workbook lands in the same directory as the main file and
                        // is named after its control value after getValidFileName.
                        exportFileFullPath = FileUtility.getValidPathString(CatalogExportEngine.env.getConfig("export.output.path"))
                                + FileUtility.getValidPathString(dir) + FileUtility.getValidFileName(dynamicControlValue) + "."
                                + EPIMConstants.FILE_TYPE_XLSX;
                        FileOutputStream dirOut = new FileOutputStream(exportFileFullPath);
                        eWriter.write(dirOut);
                        dirOut.close();
                        try {
                            this.deleteSXSSFTempFiles(eWriter);
                        } catch (final Exception ex) {
                        }

                    }

                }

            } catch (final Exception e) {
                e.printStackTrace();
                this.writeLog(CatalogExportEngine.env.getMessageByLocale("catalog.export.error", this.bsession));
                final Object[] vargs = {};
                throw new CatalogException("catalog.export", "catalog.error.export", vargs, e, this.bsession);
            }

        } else if (exportFileFormat != 3) {
            this.closeExportFile(exportFileWriter);
            final int itemCountInMainFile = ExportJobSetting.getInstance().getItemCountInMainFile(jobId1);
            // A main file that received no items is deleted. The directory name drops four
            // characters, so "items.csv" is looked up as items/items.csv.
            if (itemCountInMainFile == 0) {
                String fileName = this.exportHistoryVO.getFilename();
                String subDir = FileUtility.getValidPathString(fileName.substring(0, this.exportHistoryVO.getFilename().length() - 4));
                fileName = subDir + fileName;
                final File f = new File(FileUtility.getValidPathString(CatalogExportEngine.outputPath) + FileUtility.getValidPathString(fileName));
                // The result of delete is not checked; a missing file leaves nothing to remove.
                f.delete();
            }

            try {
                // Any failure while closing the remaining writers becomes a CatalogException after
                // the error is logged.
                this.closeAllExportFileWriters(jobId1);

            } catch (final Exception e) {
                this.writeLog(CatalogExportEngine.env.getMessageByLocale("catalog.export.error", this.bsession));
                final Object[] vargs = {};
                throw new CatalogException("catalog.export", "catalog.error.export", vargs, e, this.bsession);
            }
        }

        // Format 3 skips both zipping and renaming, so its history keeps the file name it came
        // with.
        if (exportFileFormat != 3) {
            if (createZipFileFlag == true) {
                final String fileName = this.exportHistoryVO.getFilename();
                // Matches ".xlsx" anywhere in the name. Otherwise a three letter extension is
                // assumed, so "items.xml" gives "items" and the zip "items.zip".
                if (fileName.indexOf(".xlsx") != -1) {
                    this.exportFileName = fileName.substring(0, fileName.length() - 5);
                } else {
                    this.exportFileName = fileName.substring(0, fileName.length() - 4);
                }
                final String fullPathDirToZip = FileUtility.getValidPathString(CatalogExportEngine.outputPath) + FileUtility.getValidPathString(this.exportFileName);
                final String fullPathZipFileName = FileUtility.getValidPathString(CatalogExportEngine.outputPath) + this.exportFileName + ".zip";
                // The whole job directory, holding the main file and any per-value files, is
                // zipped. The directory is deleted only after the zip is written, and a failed
                // delete fails the whole finalize.
                ZipUtility.zip(fullPathDirToZip, fullPathZipFileName, false);
                // exportFileName also names the file sent for transmission below.
                this.exportHistoryVO.setFilename(this.exportFileName + ".zip");
                try {
                    FileUtility.deleteFile(fullPathDirToZip);
                } catch (final Exception e) {
                    final Object[] vargs = {};
                    throw new CatalogException("catalog.export", "catalog.error.export", vargs, e, this.bsession);
                }

            } else {
                final String fileName = this.exportHistoryVO.getFilename();
                String dirName = this.exportHistoryVO.getFilename();
                if (fileName.indexOf(".xlsx") != -1) {
                    dirName = fileName.substring(0, fileName.length() - 5);
                } else {
                    dirName = fileName.substring(0, fileName.length() - 4);
                }
                // Without a zip, the stored name becomes the path relative to the output path, so
                // "items.csv" is recorded as items plus items.csv.
                this.exportHistoryVO.setFilename(FileUtility.getValidPathString(dirName) + fileName);
            }
        }

        // a temporary saved set is deleted after the export
        if (isTempSavedSet) {
            final Long savedSetId = ExportJobSetting.getInstance().getSavedSetId(jobId1);
            final SavedSetFacade savedSetFacade = SavedSetFacade.getNewInstance();
            final BsavedSet savedSet = savedSetFacade.getSavedSet(savedSetId, false, this.bsession);
            savedSetFacade.deleteSavedSet(savedSet, this.bsession);
        }

        // transmit the exported file if the job asks for it
        if (this.exportHistoryVO != null && this.exportHistoryVO.getBjob() != null
                && this.exportHistoryVO.getBjob().getTransmitFileInd() != null && this.exportHistoryVO.getBjob().getTransmitFileInd() > 0L) {
            try {
                // Only completed jobs with at least one item are sent, always as the .zip name. A
                // null message from the facade means success; any other text is logged as the
                // reason.
                if (this.exportHistoryVO.getStatus().longValue() == EPIMConstants.EXPORT_JOB_COMPLETED.longValue()
                        && this.exportHistoryVO.getTotalItems() > 0L) {
                    final TransmissionOptionFacade facade = TransmissionOptionFacade
                            .getInstance();
                    final String msg = facade.transmitExportFile(FileUtility.getValidPathString(CatalogExportEngine.outputPath), this.exportFileName + ".zip", false,
                            this.exportHistoryVO.getBjob().getTransmitFileInd(), this.bsession);
                    if (msg == null) {
                        this.writeLog(CatalogExportEngine.env.getMessageByLocale("catalog.export.transmitted.sucess", this.bsession));
                    } else {
                        this.writeLog(CatalogExportEngine.env.getMessageByLocale("catalog.export.transmitted.fail", this.bsession) + " " + msg);
                    }

                } else {
                    this.writeLog(CatalogExportEngine.env.getMessageByLocale("catalog.export.transmitted.fail", this.bsession)
                            + ": export file did not create sucesfully or did not have any data.");
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        // Closed last so the transmission messages above still reach the log file.
        this.closeLog();
        CatalogExportEngine.logger.log(Level.INFO, "Exit jobId=" + jobId1);
        return this.exportHistoryVO;
    }

	/**
	 * This is used internally to retrieve the dynamic attributes for dynamic columns.
	 */
	private static void updateTaxonamyNodeToDynAttrListMap(BformatAttr dynCtrlAttr,
			OrderedHashMap<String, ArrayList<BformatAttr>> taxonomyNodeToDynAttrListMap,
			Bsession curSession){
		
		try{
			OrderedHashMap<String, BcodeSetDetail> taxonomyDetailMap = null; 
			try{
				taxonomyDetailMap = ProfileFacade.getInstance().getCodeSetDetailMap(dynCtrlAttr.getBcodeSet().getCodeSetId(), false, curSession);
			}
			catch(CatalogException ex){
			}
			
			if((taxonomyDetailMap != null) && (taxonomyDetailMap.size()>0)){
				String selCode = "";
				ArrayList<BformatAttr> curCodeDynAttrList = null;
				ArrayList<BcodeSetDetail> detailCodeList = taxonomyDetailMap.getOrderedValueList();
				Iterator<BcodeSetDetail> codeIterator = detailCodeList.iterator();
				BcodeSetDetail detail = null;
				while(codeIterator.hasNext()){
					detail = codeIterator.next(); 				    
					if((detail != null) && (detail.getCode() != null)){
						if(!detail.getCode().equals("")){
							// Codes flagged as navigation elements (indicator 1) get no entry; a
							// null indicator counts as not flagged.
							if(detail.getNavigationElementInd() == null || detail.getNavigationElementInd().longValue() != 1){
								selCode = detail.getCode();
								curCodeDynAttrList = new ArrayList<BformatAttr>();
								HashMap<String, BformatAttr> repoAttrMap = new HashMap<String, BformatAttr>(); 						
								curCodeDynAttrList = new ArrayList<BformatAttr>();
								BdynAssocAttrMap dynAssocAttrMap = null;
								if(dynCtrlAttr.getBdynAssoc().getInheritInd() != null && dynCtrlAttr.getBdynAssoc().getInheritInd().longValue() == 1){ // 1= checked; 0- unchecked
									List<BcodeSetDetail> pCodeList = ProfileFacade.getInstance().getCodeSetDetailParentList(dynCtrlAttr.getBcodeSet().getCodeSetId(),selCode,curSession);
									if(pCodeList != null && pCodeList.size() > 0){
										Iterator<BcodeSetDetail> pIterator = pCodeList.iterator();
										BcodeSetDetail pDetail = null;
										while(pIterator.hasNext()){
											pDetail = pIterator.next();									
											List<BdynAssocAttrMap> dynAssocAttrMapList = ProfileFacade.getInstance().getDynAssocAttrMapLiteObjList(dynCtrlAttr.getBdynAssoc().getDynAssocId(),pDetail.getCode(),curSession); 
											if(dynAssocAttrMapList != null && dynAssocAttrMapList.size() > 0){
												Iterator<BdynAssocAttrMap> dynAssocAttrMapIter = dynAssocAttrMapList.iterator();
												while(dynAssocAttrMapIter.hasNext()){
													dynAssocAttrMap = dynAssocAttrMapIter.next();
													// Entries are de-duplicated by format attribute id,
													// so an attribute that came from a parent keeps its
													// place and a repeat is skipped.
													if(repoAttrMap.get(dynAssocAttrMap.getBformatAttr().getFormatAttrId().toString()) == null){
														repoAttrMap.put(dynAssocAttrMap.getBformatAttr().getFormatAttrId().toString(), dynAssocAttrMap.getBformatAttr());
														curCodeDynAttrList.add(dynAssocAttrMap.getBformatAttr());
													}
												}																	
											}										
										}
									}
								}						
								List<BdynAssocAttrMap> dynAssocAttrMapList = ProfileFacade.getInstance().getDynAssocAttrMapLiteObjList(dynCtrlAttr.getBdynAssoc().getDynAssocId(),selCode,curSession); 
								if(dynAssocAttrMapList != null && dynAssocAttrMapList.size() > 0){
									Iterator<BdynAssocAttrMap> dynAssocAttrMapIter = dynAssocAttrMapList.iterator();
									while(dynAssocAttrMapIter.hasNext()){
										dynAssocAttrMap = dynAssocAttrMapIter.next();
										if(repoAttrMap.get(dynAssocAttrMap.getBformatAttr().getFormatAttrId().toString()) == null){
											repoAttrMap.put(dynAssocAttrMap.getBformatAttr().getFormatAttrId().toString(), dynAssocAttrMap.getBformatAttr());
											curCodeDynAttrList.add(dynAssocAttrMap.getBformatAttr());
										}
									}																	
								}						
								// This replaces any list already stored under the same code.
								taxonomyNodeToDynAttrListMap.put(selCode, curCodeDynAttrList);
							}
						}
					}				    
				}
			}
		} 
	catch(Exception ex){
		ex.printStackTrace();
	}
}

		/**
		 * When a dynamic attribute is given, attributes that are not static are excluded.
		 */
		private static boolean okToInclude(BformatAttr dynamicAttr, BformatAttr attr){
			boolean result = true;	

			if(dynamicAttr != null)
				if((attr.getStaticInd() != null) && (attr.getStaticInd().intValue()==0))
					result = false;

			return result;
		}

		/**
		 * Adds the item state columns to the header.
		 * @param sb
		 * @return
		 */
		private StringBuffer addItemStateToHeader(StringBuffer sb) {
			logger.log(Level.INFO,"Enter");
			if(exportItemStateField || exportItemStateFieldsToInclude.equalsIgnoreCase("All")){// this adds the hidden fields
				sb.append(format("ITEM_ID"));
				sb.append(fieldSeparator); 
				sb.append(format("REPOSITORY_ID"));
				sb.append(fieldSeparator); 
				sb.append(format("HAS_ERROR_IND"));
				sb.append(fieldSeparator);
				sb.append(format("IS_DUPLICATE"));
				sb.append(fieldSeparator);
				sb.append(format("ITEM_ACTION_STATUS"));
				sb.append(fieldSeparator);
				sb.append(format("PUBLICATION_STATUS"));
				sb.append(fieldSeparator);
			}
			else if(!exportItemStateField && exportItemStateFieldsToInclude.equalsIgnoreCase("ItemId")){
				sb.append(format("ITEM_ID"));
				sb.append(fieldSeparator);
			}
			logger.log(Level.INFO,"Exit");
			return sb;
		}

		/**
		 * Uses the attribute name and the language
		 * @param fa
		 * @param langExt
		 * @return
		 */
		private static String constructAttrName(BformatAttr fa, String langExt){
			// A suffix is added only when the language extension is non-empty and the attribute
			// supports multiple languages. For example, "Color" with "fr" gives "Color_fr".
			String retVal = fa.getName();
			if(langExt != null && langExt.length() > 0){
				if(fa.getMultiLangSupportInd() != null && fa.getMultiLangSupportInd().intValue() == 1)
					retVal = retVal + "_" + langExt;
			}
		    return retVal;
		}

		/**
		 * Uses the attribute name and the language
		 * @param name
		 * @param lang
		 * @return
		 */
		private static String constructAttrName(String name, Blanguage lang){
			// Unlike the other overload, this adds the suffix whenever a language is given,
			// without checking multi-language support.
			String retVal = name;
			if(lang != null){
				retVal = retVal + "_" + lang.getExtension();
			}
			return retVal;
		}

		/**
		 * Adds the attributes (including the "meta-attributes" like "Name") 
		 * to the header string buffer.
		 * 
		 * @param sb
		 * @param dynamicAttr
		 * @return
		 */
        private StringBuffer addAttrsToHeader(StringBuffer sb, BformatAttr dynamicAttr) {
        	logger.log(Level.INFO,"Enter");
    		if(exportAttributeList != null) {
    			boolean included = true;
    			Iterator<CustomFormatAttrLanguage> iter = exportAttributeList.iterator();
    			while(iter.hasNext()){
    				CustomFormatAttrLanguage cfal = iter.next(); 
    				BformatAttr attr = cfal.getFormatAttr();
    				included = true;
    				// Positive ids are real attributes. Zero and negative ids are item-state
    				// pseudo-attributes, whose names are appended without format().
    				if(attr.getFormatAttrId().intValue()>0) {
    					// The assignment records the result so that a skipped attribute also gets
    					// no trailing separator.
    					if(included = okToInclude(dynamicAttr, attr)) {
    				        // A media attribute expands into identifier and metadata columns, plus
    				        // a link column when attachments are on.
    				        if (!attr.getDataType().equalsIgnoreCase("MEDIA")) {
								sb.append(format(constructAttrName(attr.getName(),
										cfal.getLanguage())));
							} else {
								sb.append(format(attr.getName() + " "
												+ mediaUniqueIdenditifierHeader));
								sb.append(fieldSeparator);
								sb.append(format(attr.getName() + " "
												+ mediaMetaDataHeader));
								if (attachmentIndicator.equals("1")) {
									sb.append(fieldSeparator);
									sb.append(format(attr.getName() + " "
											+ mediaLinkHeader));
								}
							}
    				    }
                    }
                    else{
                    	String itemStateName = getItemStateData(attr.getFormatAttrId(), 0, null,null);
                    	if(itemStateName != null)
                        	sb.append(itemStateName);
                    }
					
					if(included)
						sb.append(fieldSeparator);
			    }
			}
			logger.log(Level.INFO,"Exit");
			return sb;
		}

		private static StringBuffer addAdditionalColsToHeader(StringBuffer sb, ArrayList<String> additionalColumns){
			logger.log(Level.INFO,"Enter");
			if(additionalColumns != null){
				String attrName = "";
				Iterator<String> iterator = additionalColumns.iterator();
				while(iterator.hasNext()){
					attrName = iterator.next();
					sb.append(format(attrName));
                    sb.append(fieldSeparator);
				}
			}
			logger.log(Level.INFO,"Exit");
			return sb;
		}

		/** Add to header the dynamic columns
		 * 
		 * @param sb
		 * @param dynamicColumns
		 * @param jobId
		 * @return
		 */
		private static StringBuffer addDynamicColsToHeader(StringBuffer sb, ArrayList<BformatAttr> dynamicColumns, Long jobId){
			logger.log(Level.INFO,"Enter");
			if(dynamicColumns != null && dynamicColumns.size() > 0){
				BformatAttr attr = null;
				String attrName = null;
	 		    //Field: Current Selected Language Extension
			    String langExt = ExportJobSetting.getInstance().getSelectedLanguageExt(jobId);
				Iterator<BformatAttr> iterator = dynamicColumns.iterator();
				while(iterator.hasNext()){
					attr = iterator.next();
                    attrName = constructAttrName(attr,langExt);
					sb.append(format(attrName));
                    sb.append(fieldSeparator);
				}
			}
			logger.log(Level.INFO,"Exit");
			return sb;
		}

		/**
		 * Add the extended attributes columns 
		 * @param sb
		 * @param extendedAttrColumns
		 * @return
		 */
		private static StringBuffer addExtendedColsToHeader(StringBuffer sb, HashMap<Long, String> extendedAttrColumns){
			logger.log(Level.INFO,"Enter");
			if(extendedAttrColumns != null && extendedAttrColumns.size() > 0){
				// HashMap iteration order is unspecified, so these columns follow no sort of their
				// Long keys.
				Iterator<Long> iter = extendedAttrColumns.keySet().iterator();
				while(iter.hasNext()){
					Long key = iter.next();
					String value = extendedAttrColumns.get(key);
					sb.append(format(value));
                    sb.append(fieldSeparator);
				}
			}
			logger.log(Level.INFO,"Exit");
			return sb;
		}

		/**
		 * Looks up the related dynamic attrs for the control value through ExportJobSetting.
		 * 
		 * @param dynamicAttr
		 * @param dynamicControlValueMap
		 * @param controlValue
		 * @return
		 */
		private Hashtable<String, ArrayList<BformatAttr>> retrieveDynamicAttrs(BformatAttr dynamicAttr,
			         Hashtable<String, ArrayList<BformatAttr>> dynamicControlValueMap, String controlValue) throws Exception {
			logger.log(Level.INFO,"Enter");
			return ExportJobSetting.getInstance().retrieveDynamicAttrs(jobId, masterDetailObject, dynamicAttr, dynamicControlValueMap,controlValue,bsession);
		}

		/**
		 * This actually writes out the header to the PrintWriter.
		 * 
		 */
		protected void exportHeader(PrintWriter exportFileWriter,
									ArrayList<String> additionalColumns,
									HashMap<Long, String> extendedAttrColumns,
									BformatAttr dynamicAttr,
									boolean mainWriterAlreadyDone) throws Exception {
			
			// Sections are written in a fixed order: item state, selected attributes, additional,
			// extended, then linked levels, and finally the row delimiter. When
			// mainWriterAlreadyDone is true, nothing is written.
			StringBuffer sb = new StringBuffer();
			if(!mainWriterAlreadyDone){
			    sb = addItemStateToHeader(sb);	
		        sb = addAttrsToHeader(sb, dynamicAttr);    
		        sb = addAdditionalColsToHeader(sb,additionalColumns); 
		        sb = addExtendedColsToHeader(sb, extendedAttrColumns);
				if(linkedLevelMap != null && linkedLevelMap.size() > 0){
					// Linked levels are visited by order numbers 1 through n taken from
					// linkedLevelOrderMap.
					for(int i=1; i<=linkedLevelOrderMap.size(); i++){
						BuserPrefLevel level = linkedLevelOrderMap.get(new Long(i));
						List<BformatAttr> linkedAttrList = linkedLevelMap.get(level);
						Iterator<BformatAttr> iter = linkedAttrList.iterator();
						while(iter.hasNext()){
							BformatAttr attr = iter.next();
							sb.append(format(attr.getName()));
							sb.append(fieldSeparator);	
						}
					}
				}
			    sb.append(rowDelimeter);
			    writeExportFile(sb.toString(), exportFileWriter);	
	    		flushExportFile(exportFileWriter);
			} 
		}

		/**
		 * Builds one column definition, "name type" plus an optional size, for a temporary table.
		 * Negative ids are item-state columns, named through EPIMUtility and not bracketed. Other
		 * ids are loaded as format attributes and their names are wrapped in square brackets. An
		 * empty string comes back when no data type is resolved.
		 */
		private static String constructColumnSql(int formatAttrId, int maxCharSize, Bsession bsession) throws Exception
		{
		    String sql = "";
		    String dataType = "";
		    String colName = "";
		    Long colLength = null;
		    Long colScale = null;
		    Long colPrecision = null;
		    if(formatAttrId < 0)
		    {
		        colName = EPIMUtility.getItemStateName(formatAttrId);
		        dataType = EPIMUtility.getItemStateDataType(formatAttrId);
		        if(dataType.toUpperCase().indexOf("CHAR") >= 0)
		            colLength = new Long(maxCharSize);
		    }
		    else
		    {
		        BformatAttr col = profileFacade.getFormatAttr(new Long(formatAttrId), bsession);
		        colName = ("[" + quoteBracketIdentifier(col.getName()) + "]");
		        dataType=col.getDataType();
		        colLength=col.getAttributeSize();
	            colScale = col.getAttributeScale();
	            colPrecision = col.getAttributePrecision();
	            
	            // A repeatable attribute always becomes a VARCHAR column, whatever its own type,
	            // and returns early so the size rules below never apply. SQL Server gets (MAX);
	            // other databases get maxCharSize.
	            if(col.getRepeatableInd() != null && col.getRepeatableInd().intValue() == 1)
	            {
	                dataType = com.mitevan.epim.shared.da.DataAccessHelper.convertColumnDataType("VARCHAR");
	                sql += colName + " " + dataType;
		            if(com.mitevan.epim.shared.da.DataAccessHelper.isSQLServer)
		                sql += "(MAX)";
		            else
		                sql += "(" + maxCharSize + ")";
		            
		            logger.log(Level.FINE, col.getName() + " - DataType: " + col.getDataType() + " - DataType: " + dataType);         
		            return sql;
	            }
	            else if(dataType.toUpperCase().indexOf("DATE")>= 0 || dataType.toUpperCase().indexOf("TIME") >= 0){
	                dataType = com.mitevan.epim.shared.da.DataAccessHelper.getDatetimeType();
	            }
	            else{
	                dataType = com.mitevan.epim.shared.da.DataAccessHelper.convertColumnDataType(dataType);
	            }
		    }
		    
		    if(dataType != null && !dataType.equals(""))
		    {
		        sql += colName + " " + dataType;
		        if(dataType.toUpperCase().indexOf("CHAR") >= 0)
		        {
		            if(com.mitevan.epim.shared.da.DataAccessHelper.isSQLServer)
		            {
		                // On SQL Server only a known size below maxCharSize is kept. With
		                // maxCharSize 4000, a size of 255 gives (255), while 4000 or no size gives
		                // (MAX).
		                if(colLength != null && colLength < maxCharSize)
		                    sql += "(" + colLength + ")";
		                else
		                    sql += "(MAX)";    
		            }
		            else
		            {
		                // Other databases cap the size at maxCharSize: a size of 8000 with a limit
		                // of 4000 gives (4000).
		                if(colLength != null && colLength > maxCharSize)
		                    colLength = new Long(maxCharSize);
		                sql += "(" + colLength + ")";
		            }
		        }
		        else if(dataType.equalsIgnoreCase("decimal") || dataType.equalsIgnoreCase("numeric") || dataType.equalsIgnoreCase("currency") || dataType.equalsIgnoreCase("float"))
		        {
		            
		            // A missing or zero precision becomes 38. A missing or zero scale becomes 2
		            // for currency and 4 otherwise, so an unsized decimal becomes (38,4).
		            if(colPrecision == null || colPrecision.intValue() == 0)
		                colPrecision = new Long(38);
		            
		            if(colScale == null || colScale.intValue() == 0)
		            {
		                if(dataType.equalsIgnoreCase("currency"))
		                    colScale = new Long(2);
		                else
		                    colScale = new Long(4);
		            }
		            sql += "(" + colPrecision.intValue() + "," + colScale.intValue() + ")";
		        }
		        logger.log(Level.FINE, colName + " - DataType: " + dataType);
		    }
		    return sql;
		}

	/**
	 * Used to add the export header to the database export.
	 */
	protected void exportDBHeader(String dbTableName, ArrayList<String> additionalColumns, HashMap<Long,String> extendedAttrColumns) throws Exception{
		logger.log(Level.FINE, "Enter - dbTableName: " + dbTableName);
		CustomDbConnection customConnection = null;
		PreparedStatement stmt = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			// Every column clause ends in ", ", so the closing PRIMARY KEY clause needs no
			// trailing-comma handling.
			String sql = "create table " + dbTableName + "(";
			int maxCharSize = DataAccessHelper.getMaxVarcharLength();
			
			// Item id column first, then the item state columns
			sql = sql + constructColumnSql(-106, maxCharSize, bsession) + ", ";
			// The item state columns are added when the flag is set or the configuration says
			// "All".
			if(exportItemStateField || exportItemStateFieldsToInclude.equalsIgnoreCase("All")) {								
				sql = sql + constructColumnSql(-100, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-117, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-118, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-141, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-142, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-143, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-144, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-145, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-101, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-111, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-104, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-105, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-107, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-108, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-115, maxCharSize, bsession) + ", ";
				sql = sql + constructColumnSql(-116, maxCharSize, bsession) + ", ";
			}
			//If there are fields selected to export, add them here
			if(exportAttributeList != null){
				Iterator<CustomFormatAttrLanguage> iter = exportAttributeList.iterator();
				while(iter.hasNext()){
					CustomFormatAttrLanguage cfal = iter.next();
					BformatAttr attr = cfal.getFormatAttr();
					// -106 is already the first column, and adding it again would put a duplicate
					// column in the create statement.
					if(attr.getFormatAttrId().intValue() != -106){
						
						sql = sql + constructColumnSql(attr.getFormatAttrId().intValue(), maxCharSize, bsession) + ", ";
					}
				}
			}
			
			if (additionalColumns != null) {
				Iterator<String> iterator = additionalColumns.iterator();
				while (iterator.hasNext()) {
					String dataType = DataAccessHelper.convertColumnDataType("VARCHAR");
					String attrName = iterator.next();
					// Names are wrapped in square brackets, with any "]" doubled first, so "a]b"
					// becomes "[a]]b]".
					sql = sql + "[" + quoteBracketIdentifier(attrName) + "] " + dataType;
					// SQL Server columns are VARCHAR(MAX). Other databases use the configured
					// maximum varchar length, e.g. "(4000)" when that length is 4000.
					if (DataAccessHelper.isSQLServer ) {

						sql = sql + "(MAX), ";
						
					} else {
						sql = sql + "(" + maxCharSize + "), ";
					}
				}
			}
			
			if(extendedAttrColumns != null && extendedAttrColumns.size() > 0){
				Iterator<Long> iter = extendedAttrColumns.keySet().iterator();
				while(iter.hasNext()){
					Long key = iter.next();
					String value = extendedAttrColumns.get(key);
					//Add the extended attribute columns also
					String dataType = DataAccessHelper.convertColumnDataType("VARCHAR");
					sql = sql + "[" + quoteBracketIdentifier(value) + "] " + dataType;
					if (DataAccessHelper.isSQLServer ) {

						sql = sql + "(MAX), ";
						
					} else {
						sql = sql + "(" + maxCharSize + "), ";
					}
				}
			}

			// The table is keyed on the item state name of -106, the column always created first.
			sql = sql + " PRIMARY KEY (" + EPIMUtility.getItemStateName(-106) + "))";
			logger.log(Level.FINE, "\nSQL Statement: " + sql);
			stmt = conn.prepareStatement(sql);
			stmt.execute();
			stmt.close();
			conn.commit();
				
			logger.log(Level.FINE, "Exit");
		} catch (Exception e) {							
			// The exception is rethrown unchanged. The finally block still closes the statement
			// and connection, and errors raised while closing are dropped.
			throw e;				
		} finally  {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception f) {}
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception f) {}
		}
	}

	/**
	 * Escapes a column name for use inside square bracket delimiters.
	 */
	private static String quoteBracketIdentifier(String name) {
		return name == null ? null : name.replace("]", "]]");
	}

	/**
	 * Used to add the export header to the file
	 */
	protected void exportHeader(Long jobId, int fileType, WritableWorkbook wwWriter, SXSSFWorkbook curXSSFWorkbookWriter, PrintWriter pWriter, HashMap<BlinkRelationship, PrintWriter> linksWriterMap, 
			ArrayList<String> additionalColumns, HashMap<Long,String> extendedAttrColumns, Session session, BformatAttr dynamicAttr, boolean mainWriterAlreadyDone) throws Exception{
		// File types: 1 is an old-style workbook, 4 is a streaming Excel 2007 workbook, 2 is XML,
		// 3 is a database table and 9 is JSON. Any other value uses the PrintWriter header.
		if(fileType == 1){			
			exportHeader(wwWriter, additionalColumns, extendedAttrColumns, dynamicAttr);
		} else if (fileType == 4) {

			exportHeaderExcel2007(jobId, curXSSFWorkbookWriter, additionalColumns, extendedAttrColumns, dynamicAttr);

		} else if (fileType == 2) {
			 exportXmlHeader(pWriter, masterDetailObject.getMasterRepository().getName() );
		} else if(fileType == 3){
			exportDBHeader(dbOutputTableName, additionalColumns, extendedAttrColumns);
		} else if (fileType == 9) {
			exportHeaderJSON(pWriter, mainWriterAlreadyDone);
		} else {
			exportHeader(pWriter, additionalColumns, extendedAttrColumns, dynamicAttr, mainWriterAlreadyDone);
		}
		
		// Link headers are written after the main header for every file type, but only when a
		// links map is passed.
		if( linksWriterMap != null )
			exportLinksHeader( linksWriterMap, session );
	}	

	/**
	 * Identify the primary key for the repository and store the attribute names
	 */
	private HashMap<Long,String> getPrimaryKeyAttrList( BmasterRepository repo ) throws Exception { 
		HashMap<Long,String> priKeyList = new HashMap<Long,String>();
		List<BrepositoryFmtAttrMapping> rfamList = repositoryFacade.getRepositoryFormatAttrMappingList( repo.getMasterRepositoryId() , false, bsession );
        // If the lookup with false returns null, it is retried with true. If that also returns
        // null, the iterator call below throws.
        if(rfamList == null){
        	rfamList = repositoryFacade.getRepositoryFormatAttrMappingList( repo.getMasterRepositoryId() , true, bsession );
        }
        Iterator<BrepositoryFmtAttrMapping> attrIter = rfamList.iterator();
        while(attrIter.hasNext()){
        	BrepositoryFmtAttrMapping rfam = attrIter.next();
            // Only attributes with a sequence number above zero are key parts. The map is keyed by
            // that number, so a repeated number keeps the last name.
            if(rfam.getBformatAttr().getPkeySeqNum() != null && rfam.getBformatAttr().getPkeySeqNum() > 0){
            	priKeyList.put(rfam.getBformatAttr().getPkeySeqNum(),
					rfam.getBformatAttr().getName() );
            }
        }
        return priKeyList;
	}

	/**
	 * Identify the primary key value set for the repository item and store it in a key list
	 */
	private HashMap<Long,String> getPrimaryKeyValueList( CustomRepositoryItem item ) throws Exception { 
		HashMap<Long,String> priKeyList = new HashMap<Long,String>();
		MasterDetailObject masterDetailObject = repositoryFacade.getMasterDetail(item.getRepositoryId(), bsession );
		Iterator<Long> attrIter = masterDetailObject.getFormatAttrMap().keySet().iterator();
		while( attrIter.hasNext()) {
			Long faId = attrIter.next();
			BformatAttr fa = masterDetailObject.getFormatAttrMap().get(faId);
			if(fa.getPkeySeqNum() != null && fa.getPkeySeqNum() > 0){
				// Item values are keyed as "F_" plus the attribute id, e.g. "F_42" for attribute
				// 42.
				CustomFormatAttrValue cfav = item.getItemMap().get("F_" + fa.getFormatAttrId());
				priKeyList.put(fa.getPkeySeqNum(), cfav.getValue());
			}
		}
		return priKeyList;
	}

	/**
	 * Return the child repo (the last one in the link's child list)
	 */
	private BmasterRepository getChildLinkRep( BlinkRelationship lr, Session session ) throws Exception {
		// Returns null when the child list is null or empty.
		BmasterRepository returnValue = null;
		List<BlinkChildRepository> childRepSet = repositoryLinkFacade.getLinkChildRepositoryList( lr.getLinkRelationshipId(), bsession );
		if(childRepSet != null){
			Iterator<BlinkChildRepository> childIter = childRepSet.iterator();
			// Each pass overwrites the result, so the last child in the list is returned.
			while (childIter.hasNext()) {			
				BlinkChildRepository childRepLink = childIter.next();
				BmasterRepository childRep = childRepLink.getBmasterRepository();
				returnValue = childRep;
			}
			return returnValue;
		}
		else
			return returnValue;
	}

	/**
	 * Write out the export links header
	 * @param linksWriterMap
	 * @param session
	 * @throws Exception
	 */
	protected void exportLinksHeader( HashMap<BlinkRelationship, PrintWriter> linksWriterMap, Session session ) throws Exception{
		StringBuffer sb = new StringBuffer();
		HashMap<Long,String> parentPriKeyList = null;
		if( linksWriterMap != null && linksWriterMap.size() > 0 ) {
			Iterator<BlinkRelationship> iter = linksWriterMap.keySet().iterator();
			while( iter.hasNext() ) {
				// One buffer is reused for every link, so it is cleared before each header row.
				sb.setLength(0);
				BlinkRelationship lr = iter.next();
				PrintWriter writer = linksWriterMap.get(lr);
				//Identify the primary keys for each of the repositories in the link set for the record
				if( parentPriKeyList == null || parentPriKeyList.size() == 0 ) {
					BmasterRepository parentRepo = lr.getBmasterRepository();
					parentPriKeyList = getPrimaryKeyAttrList( parentRepo );
				}
				
				BmasterRepository childRepo = getChildLinkRep(lr, session);
				HashMap<Long,String> childPriKeyList = getPrimaryKeyAttrList( childRepo );
				
				// Names are fetched by sequence numbers 1 to size, so a gap in the numbering gives
				// a null name. With keys {1:"SKU", 2:"Region"} and link "L", this writes "L_SKU"
				// and "L_Region", each followed by the field separator.
				for( int i = 0; i < parentPriKeyList.size(); i++ ) {
					String colName = parentPriKeyList.get(new Long(i+1));
					sb.append( format(lr.getName()+"_"+colName) );
					sb.append( fieldSeparator );
				}
				for( int i = 0; i < childPriKeyList.size(); i++ ) {
					String colName = childPriKeyList.get(new Long(i+1));
					sb.append( format(childRepo.getName()+"_"+colName) );
					sb.append( fieldSeparator );
				}
				// The last column also keeps its trailing separator before the row delimiter.
				sb.append(rowDelimeter);
				writeExportFile(sb.toString(),writer);
				// Each link file is flushed right after its header row.
				flushExportFile(writer);
			}			
		}
	}

	/**
	 * Used to add the header to the export file
	 */
	protected void exportHeader(WritableWorkbook exportFileWriter1, ArrayList<String> additionalColumns, HashMap<Long,String> extendedAttrColumns, BformatAttr dynamicAttr) throws WriteException, IOException{
		
		
		// Header layout is handled by the shared job settings, which receive the item state flag
		// and mode along with the column lists.
		ExportJobSetting.getInstance().exportHeader(exportFileWriter1, exportItemStateField, 
				exportItemStateFieldsToInclude, exportAttributeList, additionalColumns,extendedAttrColumns, dynamicAttr);
			
		

	}

	/**
	 * Export header for excel 2007
	 * 
	 * @param exportFileWriter1
	 * @param additionalColumns
	 * @param extendedAttrColumns
	 * @param dynamicAttr
	 * @throws WriteException
	 * @throws IOException
	 */
	protected void exportHeaderExcel2007(Long jobId, SXSSFWorkbook exportFileWriter1, ArrayList<String> additionalColumns, HashMap<Long, String> extendedAttrColumns, BformatAttr dynamicAttr)
			throws WriteException, IOException {

		ExportJobSetting.getInstance().exportHeaderExcel2007(jobId, exportFileWriter1, exportItemStateField, exportItemStateFieldsToInclude, exportAttributeList, additionalColumns, extendedAttrColumns,
				dynamicAttr, null);
	}

	/**
	 * Used to save item for XML
	 * @param itemData
	 * @param exportFileWriter1
	 * @throws Exception
	 */
	protected void exportXMLItemData(CustomRepositoryItem itemData, PrintWriter exportFileWriter1, ArrayList<String> additionalColumnNames, ArrayList<OrderedHashMap<Long,ArrayList<String>>> additionalColumnValues, HashMap<Long, String> extendedAttrColumns, HashMap<Long, HashMap<String, String>> extendedAttrData,  boolean useMultipleOutputFiles, Connection conn) throws Exception{
		StringBuffer sb = new StringBuffer();
		
		sb.append("<Item>");
		sb.append(CRLF);
		// "All" mode, or the flag, writes six fixed item fields before the attributes.
		if(exportItemStateField || exportItemStateFieldsToInclude.equalsIgnoreCase("All")) {
			sb.append("<Field>");
			sb.append(XMLUtils.formatElement("Name", "ItemId"));
			sb.append(XMLUtils.formatElement("Value", itemData.getItemId()));
			sb.append("</Field>");
			sb.append(CRLF);
			
			sb.append("<Field>");
			sb.append(XMLUtils.formatElement("Name", "RepositoryId"));
			sb.append(XMLUtils.formatElement("Value", itemData.getRepositoryId()));
			sb.append("</Field>");
			sb.append(CRLF);
			
			sb.append("<Field>");
			sb.append(XMLUtils.formatElement("Name", "HasErrorInd"));
			sb.append(XMLUtils.formatElement("Value", itemData.getHasErrorInd()));
			sb.append("</Field>");
			sb.append(CRLF);
			
			sb.append("<Field>");
			sb.append(XMLUtils.formatElement("Name", "IsDuplicate"));
			sb.append(XMLUtils.formatElement("Value", itemData.getIsDuplicate()));
			sb.append("</Field>");
			sb.append(CRLF);
			
			sb.append("<Field>");
			sb.append(XMLUtils.formatElement("Name", "RecordStateString"));
			sb.append(XMLUtils.formatElement("Value", itemData.getRecordStateString()));
			sb.append("</Field>");
			sb.append(CRLF);	
			
			sb.append("<Field>");
			sb.append(XMLUtils.formatElement("Name", "StateUpdateMsg"));
			sb.append(XMLUtils.formatElement("Value", itemData.getStateUpdateMsg()));
			sb.append("</Field>");
			sb.append(CRLF);
			
			
		}
		else if( !exportItemStateField && exportItemStateFieldsToInclude.equalsIgnoreCase("ItemId") ){
			sb.append("<Field>");
			sb.append(XMLUtils.formatElement("Name", "ItemId"));
			sb.append(XMLUtils.formatElement("Value", itemData.getItemId()));
			sb.append("</Field>");
			sb.append(CRLF);
		}
		
		if(exportAttributeList != null){
			Iterator<CustomFormatAttrLanguage> iter = exportAttributeList.iterator();
			while(iter.hasNext()){
				CustomFormatAttrLanguage cfal = iter.next();
				BformatAttr attr = cfal.getFormatAttr();
				String languageExt = getLanguageExt(cfal.getLanguage());				
				// Positive ids are repository attributes. Zero and negative ids are item state
				// fields, and each is written under the name "ItemState".
				if(attr.getFormatAttrId() > 0){
					Object attrVal = getItemDataVal(attr.getFormatAttrId(), itemData, null, null, languageExt);
					if (attr.getDataType().equalsIgnoreCase("MEDIA")) {
						
						// Media values pass through getMediaData only when present. A null or
						// empty value gives an empty Value element.
						if (attrVal != null && attrVal.toString().length() != 0) {
							sb.append("<Field>");
							sb.append(XMLUtils.formatElement("Name", attr.getName()));
							sb.append(XMLUtils.formatElement("Value", getMediaData(attrVal.toString())));
							sb.append("</Field>");
							sb.append(CRLF);
						} else {
							sb.append("<Field>");
							sb.append(XMLUtils.formatElement("Name", attr.getName()));
							sb.append(XMLUtils.formatElement("Value", ""));
							sb.append("</Field>");
							sb.append(CRLF);
						}
						
					} else {
						
						sb.append("<Field>");
						sb.append(XMLUtils.formatElement("Name", attr.getName()));
						sb.append(XMLUtils.formatElement("Value", attrVal));
						sb.append("</Field>");
						sb.append(CRLF);
					}
				}
				else{
					sb.append("<Field>");
					sb.append(XMLUtils.formatElement("Name", "ItemState"));
					sb.append(XMLUtils.formatElement("Value", getItemStateData(attr.getFormatAttrId(), 1, itemData, conn)));
					sb.append("</Field>");
					sb.append(CRLF);
				}
			}
		}
		if(extendedAttrColumns != null && extendedAttrColumns.size() > 0){
			// An item with no entry in the extended data gets no extended fields at all, not empty
			// ones.
			HashMap<String, String> dataMap = extendedAttrData.get(itemData.getItemId());
			if( dataMap!= null ) {
				Iterator<Long> iter = extendedAttrColumns.keySet().iterator();
				while (iter.hasNext()) {
					Long colNum = iter.next();
					String colName = extendedAttrColumns.get(colNum);
					String value = dataMap.get(colName);
					sb.append("<Field>");
					sb.append(XMLUtils.formatElement("Name", colName));
					sb.append(XMLUtils.formatElement("Value", value));
					sb.append("</Field>");
					sb.append(CRLF);
				}
			}
		}
		sb.append("</Item>");
		sb.append(CRLF);
		
		// The record is written but not flushed here.
		writeExportFile(sb.toString(), exportFileWriter1);
	}

	private PreparedStatement constructDBInsert(ArrayList<String> additionalColumnNames, HashMap<Long, String> extendedAttrColumns, 
			Connection conn) throws Exception {
		PreparedStatement st = null;
		try {
			// Column order here must match the binding order in exportDBItemData exactly: the item
			// id (state -106) first, then the sixteen state columns, then the attributes, then the
			// extended columns. Reordering one side shifts every later parameter.
			String sql = "INSERT INTO " + dbOutputTableName + " (" + EPIMUtility.getItemStateName(-106);
			String valuesSql = "?";
			if (exportItemStateField || exportItemStateFieldsToInclude.equalsIgnoreCase("All")) {
				sql += ", " + EPIMUtility.getItemStateName(-100);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-117);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-118);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-141);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-142);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-143);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-144);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-145);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-101);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-111);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-104);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-105);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-107);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-108);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-115);
				valuesSql += ", ?";
				sql += ", " + EPIMUtility.getItemStateName(-116);
				valuesSql += ", ?";
			}

			//add the attributeIDs and their associated histories
			if (exportAttributeList != null) {
				Iterator<CustomFormatAttrLanguage> iter = exportAttributeList.iterator();
				while (iter.hasNext()) {
					CustomFormatAttrLanguage cfal = iter.next();
					BformatAttr attr = cfal.getFormatAttr();		
					// Attribute -106 is skipped because the item id column is already the first
					// column; listing it again would name the column twice.
					if (attr.getFormatAttrId().intValue() != -106) {
						sql += ", " + "[" + quoteBracketIdentifier(attr.getName()) + "]";
						valuesSql += ", ?";
					}
				}
			}

			//additional columns from division linked level data
			if (additionalColumnNames != null) {
				Iterator<String> iterator = additionalColumnNames.iterator();
				while (iterator.hasNext()) {
					String attrName  = iterator.next();
					sql += ", " + "[" + quoteBracketIdentifier(attrName) + "]";
					valuesSql += ", ?";
				}
			}
			//extended attributes
			if (extendedAttrColumns != null && extendedAttrColumns.size() > 0) {
				// Extended columns follow this map's key iteration order. The same map, unchanged,
				// must be passed to exportDBItemData so the parameters line up with these column
				// names.
				Iterator<Long> iter = extendedAttrColumns.keySet().iterator();
				while (iter.hasNext()) {
					Long key = iter.next();
					String value = extendedAttrColumns.get(key);
					sql += ", " + "[" + quoteBracketIdentifier(value) + "]";
					valuesSql += ", ?";
				}
			}
			sql += ") VALUES (" + valuesSql + ")";
			st = conn.prepareStatement(sql);

		} catch (Exception e) {
			throw e;
		}
		return st;
	}

	protected void exportDBItemData(CustomRepositoryItem itemData, PrintWriter exportFileWriter,
			ArrayList<String> additionalColumnNames, ArrayList<OrderedHashMap<Long, ArrayList<String>>> additionalColumnValues,
			HashMap<Long, String> extendedAttrColumns, HashMap<Long, HashMap<String, String>> extendedAttrData, 
			PreparedStatement st, Connection conn) throws Exception {
		try {

			int index = 1;

			if (st != null) {
				st.setLong(index++, itemData.getItemId());
				if (exportItemStateField || exportItemStateFieldsToInclude.equalsIgnoreCase("All")) {
					st.setInt(index++, itemData.getHasErrorInd().intValue());
					// Null indicators are written as 0, so these columns never receive a SQL null
					// from this path.
					if (itemData.getOverallErrorInd() != null) {
						st.setInt(index++, itemData.getOverallErrorInd().intValue());
					} else {
						st.setInt(index++, 0);
					}
					if (itemData.getValidationLevelInd() != null) {
						st.setInt(index++, itemData.getValidationLevelInd().intValue());
					} else {
						st.setInt(index++, 0);
					}
					if (itemData.getHasErrorInd1() != null) {
						st.setInt(index++, itemData.getHasErrorInd1().intValue());
					} else {
						st.setInt(index++, 0);
					}
					if (itemData.getHasErrorInd2() != null) {
						st.setInt(index++, itemData.getHasErrorInd2().intValue());
					} else {
						st.setInt(index++, 0);
					}
					if (itemData.getHasErrorInd3() != null) {
						st.setInt(index++, itemData.getHasErrorInd3().intValue());
					} else {
						st.setInt(index++, 0);
					}
					if (itemData.getHasErrorInd4() != null) {
						st.setInt(index++, itemData.getHasErrorInd4().intValue());
					} else {
						st.setInt(index++, 0);
					}
					if (itemData.getHasErrorInd5() != null) {
						st.setInt(index++, itemData.getHasErrorInd5().intValue());
					} else {
						st.setInt(index++, 0);
					}
					st.setInt(index++, itemData.getIsDuplicate().intValue());
					st.setInt(index++, itemData.getRecordState().intValue());
					st.setTimestamp(index++, itemData.getCreationDatetime());
					st.setTimestamp(index++, itemData.getLastUpdateDatetime());
					st.setInt(index++, itemData.getCreatedBy());
					st.setInt(index++, itemData.getLastUpdateBy());
					st.setTimestamp(index++, itemData.getAttrLastUpdateDatetime());
					st.setInt(index++, itemData.getAttrLastUpdateBy());
				}

				//add the attribute data and accompanying history columns
				if (exportAttributeList != null) {
					boolean doInsert = true;
					Iterator<CustomFormatAttrLanguage> iter = exportAttributeList.iterator();
					while (iter.hasNext()) {
						CustomFormatAttrLanguage cfal = iter.next();
						BformatAttr attr = cfal.getFormatAttr();
						String languageExt = getLanguageExt(cfal.getLanguage());
						String dataType = "";
						Object attrVal = null;
						if (attr.getFormatAttrId().intValue() > 0) {					
							dataType = attr.getDataType();						
							attrVal = getItemDataVal(attr.getFormatAttrId(), itemData, dataType, null, languageExt);
							doInsert = true;							
						} else {
							doInsert = false;
							// The item id (-106) was already bound at index 1, so it neither binds
							// a value nor advances the index here.
							if (attr.getFormatAttrId().intValue() != -106) {								
								doInsert = true;								
								dataType = EPIMUtility.getItemStateDataType(attr.getFormatAttrId().intValue());
								attrVal = getItemStateObjectData(attr.getFormatAttrId(), itemData, conn);
								if (attrVal instanceof Long) {
									attrVal = new Integer(attrVal.toString());
								}
								if (attrVal instanceof Timestamp) {
									// The Timestamp is handed on as a java.util.Date, and Long
									// values are narrowed to Integer, before being bound as item
									// state parameters.
									long milliseconds = ((Timestamp) attrVal).getTime() + (((Timestamp) attrVal).getNanos() / 1000000);
									attrVal = new Date(milliseconds);
								}	
							}
						}
						if (doInsert) {
							repositoryItemFacade.setStatementParam(st, attrVal, dataType, index, attr.getRepeatSeparator());
							index++;
						}
					}
				}

				if (extendedAttrColumns != null && extendedAttrColumns.size() > 0) {
					HashMap<String, String> dataMap = extendedAttrData.get(itemData.getItemId());
					if (dataMap != null) {					
						// Every extended value is bound as VARCHAR, whatever its source type.
						String dataType = "VARCHAR";
						Iterator<Long> iter = extendedAttrColumns.keySet().iterator();
						while (iter.hasNext()) {
							Long colNum = iter.next();
							String colName = extendedAttrColumns.get(colNum);
							String value = dataMap.get(colName);							
							repositoryItemFacade.setStatementParam(st, value, dataType, index, ",");
							index++;
						}
					}
				}

			}

			if (st != null) {
				st.execute();
			}

			// The commit runs once per item, even when no statement was passed, so each row is
			// committed on its own.
			conn.commit();

		} catch (Exception e) {
			throw e;
		}

	}

	private void exportItemData(CustomRepositoryItem itemData, PrintWriter exportFileWriter,
			HashMap<BlinkRelationship, PrintWriter> exportLinksFileWriterMap, ArrayList<OrderedHashMap<Long, ArrayList<String>>> additionalColumns, 
			HashMap<Long, String> extendedAttrColumns, HashMap<Long, HashMap<String, String>> extendedAttrData, boolean useMultipleOutputFiles,
			Session session, Connection conn) throws Exception {

		StringBuffer topSb = new StringBuffer();
		// Header columns depend on the settings: six item fields when state fields are exported or
		// "All" is configured, only the item id for "ItemId", and none otherwise.
		if (exportItemStateField || exportItemStateFieldsToInclude.equalsIgnoreCase("All")) {
			//common item attributes
			topSb.append(format(itemData.getItemId()));
			topSb.append(fieldSeparator);
			topSb.append(format(itemData.getRepositoryId()));
			topSb.append(fieldSeparator);
			topSb.append(format(itemData.getHasErrorInd()));
			topSb.append(fieldSeparator);
			topSb.append(format(itemData.getIsDuplicate()));
			topSb.append(fieldSeparator);
			topSb.append(format(itemData.getRecordState()));
			topSb.append(fieldSeparator);
			topSb.append(format(itemData.getProductionState()));
			topSb.append(fieldSeparator);
		} else if (!exportItemStateField && exportItemStateFieldsToInclude.equalsIgnoreCase("ItemId")) {
			topSb.append(format(itemData.getItemId()));
			topSb.append(fieldSeparator);
		}

		BformatAttr dynamicAttr = ExportJobSetting.getInstance().getDynamicAttr(jobId);

		//add the attributeIDs and their associated history column attributes
		if (exportAttributeList != null) {
			Iterator<CustomFormatAttrLanguage> iter = exportAttributeList.iterator();
			while (iter.hasNext()) {
				CustomFormatAttrLanguage cfal = iter.next();
				BformatAttr attr = cfal.getFormatAttr();	
				String languageExt = getLanguageExt(cfal.getLanguage());
				boolean included = true;
				if (attr.getFormatAttrId().intValue() > 0) {
					// When the job's dynamic attribute settings exclude this attribute, its
					// trailing separator is skipped too, so the column disappears from the row
					// rather than being left empty.
					included = okToInclude(dynamicAttr, attr);
					if (included) {
						Object attrVal = getItemDataVal(attr.getFormatAttrId(), itemData, null, null, languageExt);

						if (!attr.getDataType().equalsIgnoreCase("MEDIA")) {
							topSb.append(format(attrVal));
						} else {
							if (attrVal != null && attrVal.toString().length() != 0) {
								topSb.append(getMediaData(attrVal.toString()));
							} else {
								// An empty media value still takes its columns: one separator for
								// the value, plus one more when the attachment indicator column is
								// enabled.
								topSb.append(fieldSeparator);
								if (attachmentIndicator.equals("1")) {
									topSb.append(fieldSeparator);
								}
							}
						}

					}
				} else {
					// Non-positive ids are item state fields. They are always written, because
					// included stays true for them.
					topSb.append(getItemStateData(attr.getFormatAttrId(), 1, itemData, conn));
				}
				if (included) {
					topSb.append(fieldSeparator);
				}				

			}
		}

		//append extended attribute fields.
		StringBuffer extSb = new StringBuffer();
		if (extendedAttrColumns != null && extendedAttrColumns.size() > 0) {			
			HashMap<String, String> dataMap = extendedAttrData.get(itemData.getItemId());
			if (dataMap != null) {					
				Iterator<Long> iter = extendedAttrColumns.keySet().iterator();
				while (iter.hasNext()) {
					Long colNum = iter.next();
					String colName = extendedAttrColumns.get(colNum);
					String value = dataMap.get(colName);
					extSb.append(format(value));
					extSb.append(fieldSeparator);
				}
			}
		}

		//Dynamic Multiple Output File Logic
		StringBuffer dynSb = new StringBuffer();
		if (dynamicAttr != null) {
			
			Hashtable <String, PrintWriter> fileWriterMap = ExportJobSetting.getInstance().
				getFileWriterMap(jobId);
			
			Object attrVal = getItemDataVal(dynamicAttr.getFormatAttrId(), itemData, null);
			if (attrVal != null && attrVal.toString().length() > 0) {

				Hashtable<String, ArrayList<BformatAttr>> dynamicControlValueMap = ExportJobSetting.getInstance()
																	.getDynamicControlValueMap(jobId);

				//switch to the writer for this dynamic value
				exportFileWriter = getDynamicFileWriter(attrVal.toString(), fileWriterMap, dynamicAttr, 
						dynamicControlValueMap);
	
				//decrement main file count
				ExportJobSetting.getInstance().decrementItemCountInMainFile(jobId);				
				
				//If the attribute value is not assigned to any attribute then no value needs to be 
				//added to the header of the file
				Object dynamicAttrAssignment = dynamicControlValueMap.get(attrVal.toString());				
				if (dynamicAttrAssignment != null && dynamicAttrAssignment instanceof ArrayList) {
					ArrayList<BformatAttr> dynamicAttrList = dynamicControlValueMap.get(attrVal.toString());
					
					//Get language export options
					String langExt = ExportJobSetting.getInstance().getSelectedLanguageExt(jobId);					
					
					if (dynamicAttrList != null) {
						Iterator<BformatAttr> it = dynamicAttrList.iterator();
						while (it.hasNext()) {
							String langExtToUse = null;
							BformatAttr fa = it.next();							
							// Only attributes flagged as multi-language (indicator 1) use the
							// job's selected language extension; all others are read without one.
							if (fa.getMultiLangSupportInd() != null && fa.getMultiLangSupportInd().intValue() == 1) {
								langExtToUse = langExt;
							}
							Object dynAttrVal = getItemDataVal(fa.getFormatAttrId(), itemData, null, null, langExtToUse);
							if (!fa.getDataType().equalsIgnoreCase("MEDIA")) {
								//add the dynamic attribute value
								dynSb.append(format(dynAttrVal));
							} else {
								if (dynAttrVal != null && dynAttrVal.toString().length() != 0) {
									dynSb.append(getMediaData(dynAttrVal.toString()));
								} else {
									// This mirrors the empty media handling in the main attribute
									// loop so dynamic rows keep the same column count.
									dynSb.append(fieldSeparator);
									if (attachmentIndicator.equals("1")) {
										dynSb.append(fieldSeparator);
									}
								}
							}
							// Every field, including the last, is followed by a separator, so each
							// row ends with a separator before the row delimiter.
							dynSb.append(fieldSeparator);
							
						}
					}

				}
			}
		}


		StringBuffer sb = new StringBuffer(topSb.toString());		

		//add additional column data
		OrderedHashMap<Long, ArrayList<String>> additionalColumnRowMap = null;		
		boolean doAdditionalCols = false;
		if (additionalColumns != null && additionalColumns.size() > 0) {
			// Only the first map in the list is used. Each of its ordered values becomes one
			// output line.
			additionalColumnRowMap = additionalColumns.get(0);
			doAdditionalCols = true;
		}
		if (additionalColumnRowMap == null || additionalColumnRowMap.size() <= 0) {
			additionalColumnRowMap = new OrderedHashMap<Long, ArrayList<String>>();
			// This placeholder row applies only when no additional columns were given;
			// doAdditionalCols stays false, so the else branch writes a single line.
			additionalColumnRowMap.put(new Long(0), new ArrayList<String>());
		}

		Iterator<ArrayList<String>> additionalColumnRowIterator = additionalColumnRowMap.getOrderedValueList().iterator();
		ArrayList<String> curAdditionalColumnList = null;
		if (doAdditionalCols) {
			//write one line per row in additionalColumnValues
			while (additionalColumnRowIterator.hasNext()) {
				//start each row from the common item columns only
				sb.setLength(topSb.length());
				curAdditionalColumnList = additionalColumnRowIterator.next();
				if (curAdditionalColumnList != null && curAdditionalColumnList.size() > 0) {
					Iterator<String> iterator = curAdditionalColumnList.iterator();
					while (iterator.hasNext()) {
						String attrValue = iterator.next();
						sb.append(format(attrValue));
						sb.append(fieldSeparator);
					}
				}
				//add export value for extended attributes
				sb.append(extSb.toString());
				
				//add export value for dynamic attributes
				sb.append(dynSb.toString());

				sb.append(rowDelimeter);
				writeExportFile(sb.toString(), exportFileWriter);					
			}
		} else {
			topSb.append(extSb.toString());
			
			//add dynamic column data
			topSb.append(dynSb.toString());

			if (linkedLevelMap != null && linkedLevelMap.size() > 0) {
				StringBuffer linkedDataBuf = new StringBuffer();
				// Level order keys are read as 1 through size, so the order map must hold every
				// key in that range without gaps.
				for (int i = 1; i <= linkedLevelOrderMap.size(); i++) {
					BuserPrefLevel upl = linkedLevelOrderMap.get(new Long(i));
					List<BformatAttr> linkedAttrList = linkedLevelMap.get(upl);
					// The linked-level prefix is built from the link relationship id; for id 7 it
					// is "L_7:".
					String prefix = "L_" + upl.getBlinkRelationship().getLinkRelationshipId().intValue() + ":";
					Iterator<BformatAttr> iterA = linkedAttrList.iterator();
					while (iterA.hasNext()) {
						BformatAttr attr = iterA.next();						
						Object attrVal = getItemDataVal(attr.getFormatAttrId(), itemData, null, prefix, null);
						linkedDataBuf.append(format(attrVal));
						linkedDataBuf.append(fieldSeparator);
					}
				}
				topSb.append(linkedDataBuf.toString());
				topSb.append(rowDelimeter);
				writeExportFile(topSb.toString(), exportFileWriter);
			} else {
				topSb.append(rowDelimeter);
				writeExportFile(topSb.toString(), exportFileWriter);
			}
		}

		// Link data goes to separate per-relationship writers, and only when any exist.
		if (exportLinksFileWriterMap != null && exportLinksFileWriterMap.size() > 0) {
			exportLinkData(itemData, exportLinksFileWriterMap, session);
		}
	}

	protected void exportItemDataJSON(
		CustomRepositoryItem itemData, 
		PrintWriter exportFileWriter1, 
		HashMap<BlinkRelationship, PrintWriter> exportLinksFileWriterMap1,
		ArrayList<OrderedHashMap<Long, ArrayList<String>>> additionalColumns,
		HashMap<Long, String> extendedAttrColumns,
		HashMap<Long, HashMap<String, String>> extendedAttrData,
		boolean useMultipleOutputFiles,
		org.hibernate.Session session,
		Connection conn
	) throws Exception 
	{
		
		Gson gson = new Gson();
		LinkedHashMap <String, String> lhm = new LinkedHashMap<String, String>();
		// State fields are written when exportItemStateField is set or the config says "All". The
		// config value "ItemId" writes only the item id. Any other value, including the default
		// "None", writes no state fields. Because this is a LinkedHashMap, JSON keys keep
		// insertion order, and putting an existing key again keeps its first position.
		if(exportItemStateField || exportItemStateFieldsToInclude.equalsIgnoreCase("All")){
			lhm.put("ItemId", formatJson(itemData.getItemId()));
			lhm.put("RepositoryId", formatJson(itemData.getRepositoryId()));
			lhm.put("HasErrorInd", formatJson(itemData.getHasErrorInd()));
			lhm.put("IsDuplicate", formatJson(itemData.getIsDuplicate()));		
			lhm.put("RecordState", formatJson(itemData.getRecordState()));		
			lhm.put("ProductionState", formatJson(itemData.getProductionState()));
			lhm.put("ItemId", formatJson(itemData.getItemId()));
		}else if(!exportItemStateField && exportItemStateFieldsToInclude.equalsIgnoreCase("ItemId")){
			lhm.put("ItemId", formatJson(itemData.getItemId()));
		}
		BformatAttr dynamicAttr = ExportJobSetting.getInstance().getDynamicAttr(jobId);
		Iterator<CustomFormatAttrLanguage> iter;
		if (exportAttributeList != null) {
			iter = exportAttributeList.iterator();
			while (iter.hasNext()) {
				boolean included = true;
				CustomFormatAttrLanguage cfal = iter.next();
				BformatAttr attr = cfal.getFormatAttr();
				String languageExt = getLanguageExt(cfal.getLanguage()); 
				// A positive id is a regular attribute and is filtered by the dynamic attribute. A
				// zero or negative id is an item state field and is always written.
				if (attr.getFormatAttrId().intValue() > 0) {
					included = okToInclude(dynamicAttr, attr);					
					if(included) {
						Object attrVal = getItemDataVal(attr.getFormatAttrId(), itemData, null, null, languageExt);
						if (!attr.getDataType().equalsIgnoreCase("MEDIA")) {
							lhm.put(formatJson(attr.getName()), formatJson(attrVal));
						} else {
							// An empty or null media value is written as an empty string, not as
							// media JSON.
							if (attrVal == null || attrVal.toString().length() == 0) {
								lhm.put(formatJson(attr.getName()), "");
							} else {
								lhm.put(formatJson(attr.getName()), getMediaDataJson(attrVal.toString()));
							}
						}
					}
				} else {
					lhm.put(formatJson(attr.getName()), getItemStateDataJson(attr.getFormatAttrId(), 1, itemData, conn));					
				}
			}
		}	
		
		// add extended attributes to export row
		if (extendedAttrColumns != null && extendedAttrColumns.size() > 0) {
			// An item with no extended data gets no extended keys, so rows can differ in their key
			// sets.
			HashMap<String, String> dataMap = extendedAttrData.get(itemData.getItemId());
			if (dataMap != null) {
				Long colNum;
				String colName;
				String value;				
				Iterator<Long> iter0 = extendedAttrColumns.keySet().iterator();
				while (iter0.hasNext()) {
					colNum = iter0.next();
					colName = extendedAttrColumns.get(colNum);
					value = dataMap.get(colName);
					lhm.put(formatJson(colName), formatJson(value));
				}
			}	
		}
		
		Object attrVal = null;
		if (dynamicAttr != null) {
			Hashtable<String, PrintWriter> fileWriterMap = ExportJobSetting.getInstance().getFileWriterMap(jobId);
			attrVal = getItemDataVal(dynamicAttr.getFormatAttrId(), itemData, null);
			if (attrVal != null && attrVal.toString().length() > 0) {
				Hashtable<String, ArrayList<BformatAttr>> dynamicControlValueMap = ExportJobSetting.getInstance().getDynamicControlValueMap(jobId);  
			    // From here on, the item row goes to the file for its dynamic control value
			    // instead of the main file. The item count for the main file is lowered to match.
			    exportFileWriter1 = getDynamicFileWriter(attrVal.toString(), fileWriterMap, dynamicAttr, dynamicControlValueMap);
				ExportJobSetting.getInstance().decrementItemCountInMainFile(jobId);
				Object dynamicAttrAssignment = dynamicControlValueMap.get(attrVal.toString());				
				if (dynamicAttrAssignment != null && dynamicAttrAssignment instanceof ArrayList<?>) {
					ArrayList<BformatAttr> dynamicAttrList = dynamicControlValueMap.get(attrVal.toString());
					String langExt = ExportJobSetting.getInstance().getSelectedLanguageExt(jobId);
					if (dynamicAttrList != null) {
						Iterator<BformatAttr> it = dynamicAttrList.iterator();
						while (it.hasNext()) {
							String langExtToUse = null;
							BformatAttr fa = it.next();
							// Only attributes that support multiple languages are read with the
							// selected language extension. All others use no extension.
							if(fa.getMultiLangSupportInd() != null && fa.getMultiLangSupportInd().intValue() == 1){
								langExtToUse = langExt;
							}
							Object dynAttrVal = getItemDataVal(fa.getFormatAttrId(), itemData, null, null, langExtToUse);
							if(!fa.getDataType().equalsIgnoreCase("MEDIA")){
								lhm.put(formatJson(fa.getName()), formatJson(dynAttrVal));
							}else{
								if(dynAttrVal == null || dynAttrVal.toString().length() == 0){
									lhm.put(formatJson(fa.getName()), "");
								}else{
									lhm.put(formatJson(fa.getName()), getMediaDataJson(dynAttrVal.toString()));
								}
							}
						}
					}
				}
			}
		}

		OrderedHashMap<Long, ArrayList<String>> additionalColumnRowMap = null;
		boolean doAdditionalCols = false;
		// Only the first map in additionalColumns is used. When it is missing or empty, a single
		// empty row is used in its place, keyed 0.
		if (additionalColumns != null && additionalColumns.size() > 0) {
			additionalColumnRowMap = additionalColumns.get(0);
			doAdditionalCols = true;
		}
		if (additionalColumnRowMap == null || additionalColumnRowMap.size() <= 0) {
			additionalColumnRowMap = new OrderedHashMap<Long, ArrayList<String>>();
			additionalColumnRowMap.put(new Long(0), new ArrayList<String>());
		}		
		Iterator<ArrayList<String>> additionalColumnRowIterator = additionalColumnRowMap.getOrderedValueList().iterator();
		ArrayList<String> curAdditionalColumnList = null; 
		if (doAdditionalCols) {
			ArrayList<String> additionalColumn = ExportJobSetting.getInstance().getAdditionalColumns(jobId);
			if (additionalColumn != null && additionalColumn.size() > 0) {				
				while (additionalColumnRowIterator.hasNext()) {
					curAdditionalColumnList = additionalColumnRowIterator.next(); 
					// Values are applied only when the row has exactly as many entries as there
					// are additional column names. When several rows match, they write the same
					// keys, so the last matching row wins.
					if (curAdditionalColumnList != null && curAdditionalColumnList.size() > 0 && additionalColumn.size() == curAdditionalColumnList.size()) {
						for (int i = 0; i < curAdditionalColumnList.size(); i++) {
							String attrName = additionalColumn.get(i);
							String attrValue = curAdditionalColumnList.get(i);
							lhm.put(formatJson(attrName), formatJson(attrValue));
						}
					}										
				}				
			}
		}
		if(linkedLevelMap != null && linkedLevelMap.size() > 0){
			// Levels are looked up by keys 1..n in order. Each level's values are read with the
			// prefix "L_<linkRelationshipId>:", for example "L_7:" for relationship 7.
			for(int i = 1; i <= linkedLevelOrderMap.size(); i++){				
				BuserPrefLevel upl = linkedLevelOrderMap.get(new Long(i));
				List<BformatAttr> linkedAttrList = linkedLevelMap.get(upl);
				String prefix = "L_"+upl.getBlinkRelationship().getLinkRelationshipId().intValue()+":";				
				Iterator<BformatAttr> iterA = linkedAttrList.iterator();
				while(iterA.hasNext()){
					BformatAttr attr = iterA.next();
					attrVal = getItemDataVal(attr.getFormatAttrId(), itemData, null, prefix, null);
					lhm.put(formatJson(attr.getName()), formatJson(attrVal));
				}				
			}		
			
		}
		
		// write main item file
		writeExportFileJSON(gson.toJson(lhm), exportFileWriter1);

		// write link files
		if (exportLinksFileWriterMap1 != null && exportLinksFileWriterMap1.size() > 0) {
			exportLinkData(itemData, exportLinksFileWriterMap1, session);
		}
		
	}

	/**
	 * This is synchronized so that only one writer is created per dynamic control value. A new
	 * file gets its header row written and flushed before any item is written to it. Later calls
	 * reuse the writer cached for the job.
	 */
	private synchronized PrintWriter getDynamicFileWriter(
			String dynamicControlValue,
			Hashtable<String, PrintWriter> fileWriterMap,
			BformatAttr dynamicAttr,
			Hashtable<String, ArrayList<BformatAttr>> dynamicControlValueMap) throws Exception {
		
		PrintWriter returnWriter = null;
		logger.log(Level.INFO, "Enter");
		if (fileWriterMap == null) {
			fileWriterMap = new Hashtable<String, PrintWriter>();
		}
		returnWriter = fileWriterMap.get(dynamicControlValue);
		if (returnWriter == null) {
			String fileExt = "csv";
			// Export format 2 gives an .xml file; every other format gives .csv.
			if(exportFileFormat == 2){
				fileExt = "xml";
			}
			returnWriter = createExportWriter(dynamicControlValue+"."+fileExt);
			fileWriterMap.put(dynamicControlValue, returnWriter);
			ExportJobSetting.getInstance().setFileWriterMap(jobId, fileWriterMap);
			
			StringBuffer sbuff = new StringBuffer();
			sbuff = addItemStateToHeader(sbuff);
			sbuff = addAttrsToHeader(sbuff, dynamicAttr);
			sbuff = addAdditionalColsToHeader(sbuff, ExportJobSetting.getInstance().getAdditionalColumns(jobId));
			sbuff = addExtendedColsToHeader(sbuff, ExportJobSetting.getInstance().getExtendedAttrColumns(jobId));

			dynamicControlValueMap = retrieveDynamicAttrs(dynamicAttr, dynamicControlValueMap, dynamicControlValue);
			sbuff = addDynamicColsToHeader(sbuff, dynamicControlValueMap.get(dynamicControlValue), jobId);

			// add row delimeter
			sbuff.append(rowDelimeter);
			writeExportFile(sbuff.toString(), returnWriter);
			flushExportFile(returnWriter);
		}
		logger.log(Level.INFO, "Exit");
		return returnWriter;
	}

	private void exportLinkData(CustomRepositoryItem itemData,
			HashMap<BlinkRelationship, PrintWriter> exportLinksFileWriterMap1,
			org.hibernate.Session session) throws Exception {		
		
		BuserPreference childUserPreference = null;
		BtextSearchConfig textSearchConfig = null;				
		boolean doTextMarkUp = false;  
		SearchCriteria singleFilter = null;
		SortCriteria singleSort = null;
		boolean getTotalInd = true;
		int startRow = 1;
		// Link children are fetched in pages of 1000 rows.
		int endRow = 1000;
		
		HashMap<Long, String> parentPriKeyData = getPrimaryKeyValueList(itemData);
				
		Iterator<BlinkRelationship> iter = exportLinksFileWriterMap1.keySet().iterator();
		while (iter.hasNext()) {
			// Rows for one link relationship are collected here and written and flushed in a
			// single call once paging for that relationship ends.
			StringBuffer sb = new StringBuffer();
			BlinkRelationship lr = iter.next();
			PrintWriter writer = exportLinksFileWriterMap1.get(lr);
			CustomRepositoryItemList childDataList = null;
			HashMap<Long, String> childPriKeyData = null;
			boolean done = false;
			long totalItems=1;
			// each link relationship is paged from its first row
			startRow = 1;
			endRow = 1000;
			while(!done) {
				
				childDataList = repositoryLinkFacade.getLinkedChildItemList(itemData, lr, childUserPreference, false, textSearchConfig, doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow, bsession);
				
				totalItems = childDataList.getTotalRows();
				startRow = endRow + 1;
				endRow+=1000;
				
				// The page just read is still written below even after done is set. For 2500 total
				// rows, reads cover 1-1000, 1001-2000 and 2001-3000; after the third, startRow is
				// 3001, which is past 2500, so the loop stops. An empty page also stops it.
				if(childDataList==null || childDataList.getItems() == null || childDataList.getItems().size()==0 || startRow>totalItems){
					done = true;
				}
				if (childDataList != null && childDataList.getItems() != null) {
					Iterator<CustomRepositoryItem> childIter = childDataList.getItemsCustomRepostoryItemList().iterator();
					while (childIter.hasNext()) {
						CustomRepositoryItem cri = childIter.next();
						childPriKeyData = getPrimaryKeyValueList(cri);
						
						String value = null;
						// Primary key values are keyed 1..n. Each row holds the parent key
						// columns, then the child key columns, with a separator after every value,
						// including the last one.
						for (int i = 0; i < parentPriKeyData.size(); i++) {
							value = parentPriKeyData.get(new Long(i+1));
							sb.append(format(value));
							sb.append(fieldSeparator);
						}
						for (int i = 0; i < childPriKeyData.size(); i++) {
							value = childPriKeyData.get(new Long(i+1));
							sb.append(format(value));
							sb.append(fieldSeparator);
						}
						sb.append(rowDelimeter);
					}		
				}
			}
			writeExportFile(sb.toString(), writer);
			flushExportFile(writer);
		}		
		
	}

	/**
	 * With infoFlag 0, this returns the header name for the state field. Otherwise it returns the
	 * item's value. A nonzero flag with a null item returns null, and so does an id not listed
	 * here.
	 */
	public static String getItemStateData(Long formatAttrId, int infoFlag, CustomRepositoryItem itemData, Connection conn) {

		int formatId = formatAttrId.intValue();
		String key;
		String retStr = null;
		
		// A header request (infoFlag 0) does not need an item, so itemData may be null in that
		// case.
		if ((infoFlag != 0) && (itemData == null)) {
			return null; // no data to export, don't do anything
		}
		
		switch(formatId){
			case -100:
				if (infoFlag == 0) {
					retStr = format("HAS_ERROR_IND");
				} else {
					retStr = format(itemData.getHasErrorInd());
				}
				break;
			case -101:	
				if (infoFlag == 0) {
					retStr = format("IS_DUPLICATE");
				} else {									
					retStr = format(itemData.getIsDuplicate());
				}
				break;
			case -103:
				if (infoFlag == 0) {
					retStr = format("TRANSACTION_ID");
				} else {					
					retStr = format(itemData.getTransactionId());
				}
				break;
			case -102:
				if (infoFlag == 0) {
					retStr = format("MESSAGE_ID");
				} else {
					retStr = format(itemData.getMessageId());
				}
				break;
			case -106:
				if (infoFlag == 0) {
					retStr = format("ITEM_ID");
				} else {
					retStr = format(itemData.getItemId());
				}
				break;
			case -104:
				if (infoFlag == 0) {
					retStr = format("CREATION_DATETIME");
				} else {
					if (itemData.getCreationDatetime() != null) {
						// Dates are written as yyyy-MM-dd HH:mm:ss. A null date leaves the result
						// null, not an empty string.
						SimpleDateFormat formatDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String dateStr = formatDateTime.format(itemData.getCreationDatetime());
						retStr = format(dateStr);
					}
				}
				break;					
			case -105:
				if (infoFlag == 0) {
					retStr = format("LAST_UPDATE_DATETIME");
				} else {
					if (itemData.getLastUpdateDatetime() != null) {
						SimpleDateFormat formatDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String dateStr = formatDateTime.format(itemData.getLastUpdateDatetime());
						retStr = format(dateStr);
					}
				}
				break;	
			case -107:
				if (infoFlag == 0) {
					retStr = format("CREATED_BY");
				} else {
					// The login is taken from the cache first and read through conn only when the
					// cache has none. The value has the form "<user id>: <login>".
					String login = DataCacheManager.getUserLogin(new Long(itemData.getCreatedBy()));
					if (login == null || login.length() == 0) {
						login = getUserLogin(new Long(itemData.getCreatedBy()), conn);
					}
					retStr = "" + itemData.getCreatedBy() + ": " + format(login);
				}
				break;	
			case -108:
				if (infoFlag == 0) {
					retStr = format("LAST_UPDATE_BY");
				} else {
					String login = DataCacheManager.getUserLogin(new Long(itemData.getLastUpdateBy()));
					if (login == null || login.length() == 0) {
						login = getUserLogin(new Long(itemData.getLastUpdateBy()), conn);
					}
					retStr = "" + itemData.getLastUpdateBy() + ": " + format(login);
				}
				break;
			case -109:
				if (infoFlag == 0) {
					retStr = format("EXTERNAL_SESSION_INFO");
				} else {
					retStr = format(itemData.getExternalSessionInfo());
				}
				break;	
			case -111:
				if (infoFlag == 0) {
					retStr = format("RECORD_STATE");
				} else {		
					retStr = format(itemData.getRecordState());
				}
				break;	
			case -112:
				if (infoFlag == 0) {
					retStr = format("PRODUCTION_STATE");
				} else {				
					retStr = format(itemData.getProductionState());
				}	
				break;
			case -113:
				if (infoFlag == 0) {
					retStr = format("WORKFLOW_STATE");
				} else {									
					retStr = format(itemData.getWorkflowState());
				}
				break;	
			case -115:
				if (infoFlag == 0) {
					retStr = format("ATTR_LAST_UPDATE_DATETIME");
				} else {
					if (itemData.getAttrLastUpdateDatetime() != null) {
						SimpleDateFormat formatDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String dateStr = formatDateTime.format(itemData.getAttrLastUpdateDatetime());
						retStr = format(dateStr);
					}
				}
				break;	
			case -116:
				if (infoFlag == 0) {
					retStr = format("ATTR_LAST_UPDATE_BY");
				} else {					
					String login = DataCacheManager.getUserLogin(new Long(itemData.getAttrLastUpdateBy()));
					if (login == null || login.length() == 0) {
						login = getUserLogin(new Long(itemData.getAttrLastUpdateBy()), conn);
					}
					retStr = "" + itemData.getAttrLastUpdateBy() + ": " + format(login);
				}
				break;
			case -117:
				if (infoFlag == 0) {
					retStr = format("OVERALL_ERROR_IND");
				} else {
					retStr = format(itemData.getOverallErrorInd());	
				}
				break;		
			case -118:
				if (infoFlag == 0) {
					retStr = format("VALIDATION_LEVEL_IND");
				} else {
					retStr = format(itemData.getValidationLevelInd());
				}
				break;	
			case -119:
				if (infoFlag == 0) {
					retStr = format("GLOBAL_IND");
				} else {									
					retStr = format(itemData.getGlobalInd());
				}
				break;
				
			case -141:
				if (infoFlag == 0) {
					retStr = format("HAS_ERROR_IND_1");
				} else {
					retStr = format(itemData.getHasErrorInd1());
				}
				break;
			case -142:	
				if (infoFlag == 0) {
					retStr = format("HAS_ERROR_IND_2");
				} else {									
					retStr = format(itemData.getHasErrorInd2());
				}
				break;
			case -143:
				if (infoFlag == 0) {
					retStr = format("HAS_ERROR_IND_3");
				} else {					
					retStr = format(itemData.getHasErrorInd3());
				}
				break;
			case -144:
				if (infoFlag == 0) {
					retStr = format("HAS_ERROR_IND_4");
				} else {
					retStr = format(itemData.getHasErrorInd4());
				}
				break;
			case -145:
				if (infoFlag == 0) {
					retStr = format("HAS_ERROR_IND_5");
				} else {
					retStr = format(itemData.getHasErrorInd5());
				}
				break;
			case -802:	
				if (infoFlag == 0) {
					retStr = format("OWNER");
				} else {
					// The owner value is read from the item map under the key "F_-802", not from a
					// getter.
					key = "F_-802";
					CustomFormatAttrValue cfav = itemData.getItemMap().get(key);    			 
					retStr = format(cfav.getValue());
				}
				break;	
		}
		
		return retStr;
	}

    /**
     * Returns the JSON form of a system item state value, selected by its negative format
     * attribute id. With infoFlag 0 the column name is returned instead of the value.
     */
    public static String getItemStateDataJson(final Long formatAttrId, final int infoFlag, final CustomRepositoryItem itemData, final Connection conn) {
        final int formatId = formatAttrId.intValue();
        String retStr = null;
        // infoFlag 0 asks only for the column name, so a null item is accepted then. Otherwise a
        // null item yields "". An id not handled below yields null.
        if (infoFlag != 0 && itemData == null) {
            return "";
        }
        switch (formatId) {
            case -802: {
                if (infoFlag == 0) {
                    retStr = formatJson("OWNER");
                    break;
                }
                final String key = "F_-802";
                // Expects the item map to hold a CustomFormatAttrValue under "F_-802". The value
                // is read without a null check.
                final CustomFormatAttrValue cfav = itemData.getItemMap().get(key);
                retStr = formatJson(cfav.getValue());
                break;
            }
            case -145: {
                if (infoFlag == 0) {
                    retStr = formatJson("HAS_ERROR_IND_5");
                    break;
                }
                retStr = formatJson(itemData.getHasErrorInd5());
                break;
            }
            case -144: {
                if (infoFlag == 0) {
                    retStr = formatJson("HAS_ERROR_IND_4");
                    break;
                }
                retStr = formatJson(itemData.getHasErrorInd4());
                break;
            }
            case -143: {
                if (infoFlag == 0) {
                    retStr = formatJson("HAS_ERROR_IND_3");
                    break;
                }
                retStr = formatJson(itemData.getHasErrorInd3());
                break;
            }
            case -142: {
                if (infoFlag == 0) {
                    retStr = formatJson("HAS_ERROR_IND_2");
                    break;
                }
                retStr = formatJson(itemData.getHasErrorInd2());
                break;
            }
            case -141: {
                if (infoFlag == 0) {
                    retStr = formatJson("HAS_ERROR_IND_1");
                    break;
                }
                retStr = formatJson(itemData.getHasErrorInd1());
                break;
            }
            case -118: {
                if (infoFlag == 0) {
                    retStr = formatJson("VALIDATION_LEVEL_IND");
                    break;
                }
                retStr = formatJson(itemData.getValidationLevelInd());
                break;
            }
            case -117: {
                if (infoFlag == 0) {
                    retStr = formatJson("OVERALL_ERROR_IND");
                    break;
                }
                retStr = formatJson(itemData.getOverallErrorInd());
                break;
            }
            case -116: {
                if (infoFlag == 0) {
                    retStr = formatJson("ATTR_LAST_UPDATE_BY");
                    break;
                }
                // A cache hit that is empty counts as a miss, so the database is tried. The result
                // has the form "<id>: " followed by the formatted login.
                String login = DataCacheManager.getUserLogin(new Long(itemData.getAttrLastUpdateBy()));
                if (login == null || login.length() == 0) {
                    login = getUserLogin(new Long(itemData.getAttrLastUpdateBy()), conn);
                }
                retStr = String.valueOf(itemData.getAttrLastUpdateBy()) + ": " + formatJson(login);
                break;
            }
            case -115: {
                if (infoFlag == 0) {
                    retStr = formatJson("ATTR_LAST_UPDATE_DATETIME");
                    break;
                }
                if (itemData.getAttrLastUpdateDatetime() != null) {
                    // A new formatter is created on each call because SimpleDateFormat is not
                    // thread-safe. The pattern uses a 24-hour clock with seconds.
                    final SimpleDateFormat formatDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    final String dateStr = formatDateTime.format(itemData.getAttrLastUpdateDatetime());
                    retStr = formatJson(dateStr);
                    break;
                }
                // A null date leaves retStr null, not an empty string.
                break;
            }
            case -113: {
                if (infoFlag == 0) {
                    retStr = formatJson("WORKFLOW_STATE");
                    break;
                }
                retStr = formatJson(itemData.getWorkflowState());
                break;
            }
            case -112: {
                if (infoFlag == 0) {
                    retStr = formatJson("PRODUCTION_STATE");
                    break;
                }
                retStr = formatJson(itemData.getProductionState());
                break;
            }
            case -111: {
                if (infoFlag == 0) {
                    retStr = formatJson("RECORD_STATE");
                    break;
                }
                retStr = formatJson(itemData.getRecordState());
                break;
            }
            case -109: {
                if (infoFlag == 0) {
                    retStr = formatJson("EXTERNAL_SESSION_INFO");
                    break;
                }
                retStr = formatJson(itemData.getExternalSessionInfo());
                break;
            }
            case -108: {
                if (infoFlag == 0) {
                    retStr = formatJson("LAST_UPDATE_BY");
                    break;
                }
                String login = DataCacheManager.getUserLogin(new Long(itemData.getLastUpdateBy()));
                if (login == null || login.length() == 0) {
                    login = getUserLogin(new Long(itemData.getLastUpdateBy()), conn);
                }
                retStr = String.valueOf(itemData.getLastUpdateBy()) + ": " + formatJson(login);
                break;
            }
            case -107: {
                if (infoFlag == 0) {
                    retStr = formatJson("CREATED_BY");
                    break;
                }
                String login = DataCacheManager.getUserLogin(new Long(itemData.getCreatedBy()));
                if (login == null || login.length() == 0) {
                    login = getUserLogin(new Long(itemData.getCreatedBy()), conn);
                }
                retStr = String.valueOf(itemData.getCreatedBy()) + ": " + formatJson(login);
                break;
            }
            case -106: {
                if (infoFlag == 0) {
                    retStr = formatJson("ITEM_ID");
                    break;
                }
                retStr = formatJson(itemData.getItemId());
                break;
            }
            case -105: {
                if (infoFlag == 0) {
                    retStr = formatJson("LAST_UPDATE_DATETIME");
                    break;
                }
                if (itemData.getLastUpdateDatetime() != null) {
                    final SimpleDateFormat formatDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    final String dateStr = formatDateTime.format(itemData.getLastUpdateDatetime());
                    retStr = formatJson(dateStr);
                    break;
                }
                break;
            }
            case -104: {
                if (infoFlag == 0) {
                    retStr = formatJson("CREATION_DATETIME");
                    break;
                }
                if (itemData.getCreationDatetime() != null) {
                    final SimpleDateFormat formatDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    final String dateStr = formatDateTime.format(itemData.getCreationDatetime());
                    retStr = formatJson(dateStr);
                    break;
                }
                break;
            }
            case -103: {
                if (infoFlag == 0) {
                    retStr = formatJson("TRANSACTION_ID");
                    break;
                }
                retStr = formatJson(itemData.getTransactionId());
                break;
            }
            case -102: {
                if (infoFlag == 0) {
                    retStr = formatJson("MESSAGE_ID");
                    break;
                }
                retStr = formatJson(itemData.getMessageId());
                break;
            }
            case -101: {
                if (infoFlag == 0) {
                    retStr = formatJson("IS_DUPLICATE");
                    break;
                }
                retStr = formatJson(itemData.getIsDuplicate());
                break;
            }
            case -100: {
                if (infoFlag == 0) {
                    retStr = formatJson("HAS_ERROR_IND");
                    break;
                }
                retStr = formatJson(itemData.getHasErrorInd());
                break;
            }
            default:
                break;
        }
        return retStr;
    }

    /**
     * Returns the raw value behind a system item state id, or null for a null item or an id not
     * listed. Unlike the JSON form, there is no -802 case. User ids are boxed as Long rather than
     * resolved to logins.
     */
    public static Object getItemStateObjectData(final Long formatAttrId, final CustomRepositoryItem itemData, final Connection conn) {
        final int formatId = formatAttrId.intValue();
        Object retObj = null;
        if (itemData == null) {
            return null;
        }
        switch (formatId) {
            case -145: {
                retObj = itemData.getHasErrorInd5();
                break;
            }
            case -144: {
                retObj = itemData.getHasErrorInd4();
                break;
            }
            case -143: {
                retObj = itemData.getHasErrorInd3();
                break;
            }
            case -142: {
                retObj = itemData.getHasErrorInd2();
                break;
            }
            case -141: {
                retObj = itemData.getHasErrorInd1();
                break;
            }
            case -118: {
                retObj = itemData.getValidationLevelInd();
                break;
            }
            case -117: {
                retObj = itemData.getOverallErrorInd();
                break;
            }
            case -116: {
                retObj = new Long(itemData.getAttrLastUpdateBy());
                break;
            }
            case -115: {
                retObj = itemData.getAttrLastUpdateDatetime();
                break;
            }
            case -113: {
                retObj = itemData.getWorkflowState();
                break;
            }
            case -112: {
                retObj = itemData.getProductionState();
                break;
            }
            case -111: {
                retObj = itemData.getRecordState();
                break;
            }
            case -109: {
                retObj = itemData.getExternalSessionInfo();
                break;
            }
            case -108: {
                retObj = new Long(itemData.getLastUpdateBy());
                break;
            }
            case -107: {
                retObj = new Long(itemData.getCreatedBy());
                break;
            }
            case -106: {
                retObj = itemData.getItemId();
                break;
            }
            case -105: {
                retObj = itemData.getLastUpdateDatetime();
                break;
            }
            case -104: {
                retObj = itemData.getCreationDatetime();
                break;
            }
            case -103: {
                // Only the transaction id goes through format(). The other values are returned
                // unchanged.
                retObj = format(itemData.getTransactionId());
                break;
            }
            case -102: {
                retObj = itemData.getMessageId();
                break;
            }
            case -101: {
                retObj = itemData.getIsDuplicate();
                break;
            }
            case -100: {
                retObj = itemData.getHasErrorInd();
                break;
            }
            default:
                break;
        }
        return retObj;
    }

    /**
     * Returns the login for a user id from DataCacheManager, or from B_USER when the cache has no
     * entry. It never returns null.
     */
    private static String getUserLogin(final Long userId, final Connection conn) {
        String login = "NOT AVAILABLE";
        try {
            final String cachedLogin = DataCacheManager.getUserLogin(userId);
            if (cachedLogin == null) {
                // Runs only when the cache holds nothing for this id. A cached empty string is
                // returned as is.
                final PreparedStatement st = conn.prepareStatement("select login from B_USER where user_Id = ?");
                // The id is narrowed to int for the query.
                st.setInt(1, userId.intValue());
                final ResultSet rs = st.executeQuery();
                // If several rows match, the last login read wins. If none match, "NOT AVAILABLE"
                // stays.
                while (rs.next()) {
                    login = rs.getString(1);
                }
                if (rs != null) {
                    rs.close();
                }
                st.close();
                // The result is cached even when it is the "NOT AVAILABLE" default, so later
                // lookups for this id skip the query.
                DataCacheManager.putUserLogin(userId, login);
            }
            else {
                login = cachedLogin;
            }
        }
        catch (Exception ex) {}
        return login;
    }

    /**
     * Empty hook, so subclasses that write a trailer can override it and the others need not.
     */
    protected void exportFooter() {
    }

    /**
     * Chooses between the configured encoding and the platform default. An unknown encoding name
     * raises UnsupportedEncodingException, which callers catch to fall back to UTF-8.
     */
    private OutputStreamWriter createOSW(final FileOutputStream out, final String charsetName) throws UnsupportedEncodingException {
        if (encoding != null) {
            return new OutputStreamWriter(out, encoding);
        }
        return new OutputStreamWriter(out);
    }

    /**
     * Opens the job's log file under logPath, appending when requested. Returns null when no log
     * file name is set. The writer flushes on every println.
     */
    protected PrintWriter createLogWriter(final boolean append) throws CatalogException {
        CatalogExportEngine.logger.log(Level.INFO, "Enter");
        PrintWriter logFileWriter = null;
        if (this.exportHistoryVO != null && this.exportHistoryVO.getLogfile() != null && this.exportHistoryVO.getLogfile().length() > 0) {
            final String logFileFullPath = String.valueOf(FileUtility.getValidPathString(CatalogExportEngine.logPath)) + this.exportHistoryVO.getLogfile();
            CatalogExportEngine.logger.log(Level.INFO, "LogFile path:" + logFileFullPath);
            try {
                final FileOutputStream out = new FileOutputStream(logFileFullPath, append);
                try {
                    logFileWriter = new PrintWriter(new BufferedWriter(createOSW(out, this.encoding)), true);
                }
                catch (UnsupportedEncodingException e) {
                    CatalogExportEngine.logger.severe(MessageHelper.formatMessage(CatalogExportEngine.env.getMessageByLocale("catalog.error.unsupported.encoding", this.bsession), this.encoding));
                    // The fallback reuses the same stream, so the file is opened only once.
                    logFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")), true);
                }
            }
            catch (IOException ioe) {
                final Object[] vargs = { logFileFullPath };
                throw new CatalogException("catalog.export", "catalog.error.setLogFile", vargs, ioe, this.bsession);
            }
        }
        CatalogExportEngine.logger.log(Level.INFO, "Exit");
        return logFileWriter;
    }

    protected PrintWriter createExportWriter() throws CatalogException {
        CatalogExportEngine.logger.log(Level.INFO, "Enter");
        PrintWriter exportWriter = null;
        String exportFileFullPath = "";
        // Drops the last four characters, taken as a dot and a three-letter extension. For
        // example, "items.csv" becomes "items". The result names a subdirectory, so the file lands
        // in outputPath/items/items.csv.
        this.exportFileName = this.exportHistoryVO.getFilename().substring(0, this.exportHistoryVO.getFilename().length() - 4);
        // The writer is built only when a log file name is set, not when an export file name is
        // set. Otherwise it stays null and the check below throws.
        if (this.exportHistoryVO != null && this.exportHistoryVO.getLogfile() != null && this.exportHistoryVO.getLogfile().length() > 0) {
            exportFileFullPath = String.valueOf(FileUtility.getValidPathString(CatalogExportEngine.outputPath)) + FileUtility.getValidPathString(this.exportFileName) + this.exportHistoryVO.getFilename();
            CatalogExportEngine.logger.log(Level.INFO, "LogFile path:" + exportFileFullPath);
            String outputEncoding = this.encoding;
            try {
                final File dir = new File(String.valueOf(FileUtility.getValidPathString(CatalogExportEngine.outputPath)) + FileUtility.getValidPathString(this.exportFileName));
                // mkdir creates only the last level and its result is ignored. An existing
                // directory is fine, but a missing outputPath makes the FileOutputStream below
                // fail with an IOException.
                dir.mkdir();
                final FileOutputStream out = new FileOutputStream(exportFileFullPath);
                outputEncoding = FileUtility.getOutputEncoding(this.encoding);
                try {
                    exportWriter = new PrintWriter(new BufferedWriter(createOSW(out, outputEncoding)), true);
                }
                catch (UnsupportedEncodingException e) {
                    CatalogExportEngine.logger.severe(MessageHelper.formatMessage(CatalogExportEngine.env.getMessageByLocale("catalog.error.unsupported.encoding", this.bsession), this.encoding));
                    exportWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")), true);
                }
            }
            catch (IOException ioe) {
                final Object[] vargs = { exportFileFullPath };
                throw new CatalogException("catalog.export", "catalog.error.initializingExportFile", vargs, ioe, this.bsession);
            }
            catch (Exception e2) {
                final Object[] vargs = { outputEncoding };
                throw new CatalogException("catalog.export", "catalog.error.encodingBOM", vargs, this.bsession);
            }
        }
        // Reached with a null writer only when no log file name was set. The job fails instead of
        // returning null.
        if (exportWriter == null) {
            final Object[] vargs = { exportFileFullPath };
            throw new CatalogException("catalog.export", "catalog.error.initializingExportFile", vargs, this.bsession);
        }
        CatalogExportEngine.logger.log(Level.INFO, "Exit");
        return exportWriter;
    }

    protected String createDbOutputTableName() throws CatalogException {
        CatalogExportEngine.logger.log(Level.INFO, "Enter");
        final Calendar rightNow = Calendar.getInstance();
        // Calendar fields 1, 2, 5, 11, 12 and 13 are year, zero-based month (hence +1), day,
        // 24-hour hour, minute and second. They are appended without zero padding, so the name
        // length varies with the time. Two calls within the same second give the same name.
        final String fileDateExt = String.valueOf(rightNow.get(1)) + (rightNow.get(2) + 1) + rightNow.get(5) + "_" + rightNow.get(11) + rightNow.get(12) + rightNow.get(13);
        final String tableName = "EpimExport_" + fileDateExt;
        CatalogExportEngine.logger.log(Level.INFO, "Exit");
        return tableName;
    }

    protected WritableWorkbook createExcelExportWriter() throws CatalogException {
        CatalogExportEngine.logger.log(Level.INFO, "Enter");
        WritableWorkbook excelExportWriter = null;
        String exportFileFullPath = "";
        this.exportFileName = this.exportHistoryVO.getFilename().substring(0, this.exportHistoryVO.getFilename().length() - 4);
        if (this.exportHistoryVO != null && this.exportHistoryVO.getLogfile() != null && this.exportHistoryVO.getLogfile().length() > 0) {
            // The file is always named after the stripped base with ".xls", whatever the original
            // extension was.
            exportFileFullPath = String.valueOf(FileUtility.getValidPathString(CatalogExportEngine.outputPath)) + FileUtility.getValidPathString(this.exportFileName) + this.exportFileName + ".xls";
            CatalogExportEngine.logger.log(Level.INFO, "File path:" + exportFileFullPath);
            try {
                final File dir = new File(String.valueOf(FileUtility.getValidPathString(CatalogExportEngine.outputPath)) + FileUtility.getValidPathString(this.exportFileName));
                dir.mkdir();
                final WorkbookSettings settings = new WorkbookSettings();
                settings.setLocale(new Locale("en", "EN"));
                // Tells jxl to stage the workbook in a temporary file while writing, so large
                // exports are not held in memory.
                settings.setUseTemporaryFileDuringWrite(true);
                excelExportWriter = Workbook.createWorkbook(new File(exportFileFullPath), settings);
                // The single sheet is placed at index 0, so row writers can look it up by that
                // index.
                excelExportWriter.createSheet("Sheet1", 0);
            }
            catch (IOException ioe) {
                final Object[] vargs = { exportFileFullPath };
                throw new CatalogException("catalog.export", "catalog.error.initializingExportFile", vargs, ioe, this.bsession);
            }
        }
        if (excelExportWriter == null) {
            final Object[] vargs = { exportFileFullPath };
            throw new CatalogException("catalog.export", "catalog.error.initializingExportFile", vargs, this.bsession);
        }
        CatalogExportEngine.logger.log(Level.INFO, "Exit");
        return excelExportWriter;
    }

    protected SXSSFWorkbook createExcel2007ExportWriter() throws CatalogException {
        CatalogExportEngine.logger.log(Level.INFO, "Enter");
        SXSSFWorkbook excel2007ExportWriter = null;
        String exportFileFullPath = "";
        // Strips five characters because the name is expected to end in ".xlsx". For example,
        // "items.xlsx" becomes "items".
        this.exportFileName = this.exportHistoryVO.getFilename().substring(0, this.exportHistoryVO.getFilename().length() - 5);
        if (this.exportHistoryVO != null && this.exportHistoryVO.getLogfile() != null && this.exportHistoryVO.getLogfile().length() > 0) {
            exportFileFullPath = String.valueOf(FileUtility.getValidPathString(CatalogExportEngine.outputPath)) + FileUtility.getValidPathString(this.exportFileName) + this.exportFileName + ".xlsx";
            CatalogExportEngine.logger.log(Level.INFO, "File path:" + exportFileFullPath);
            try {
                final File dir = new File(String.valueOf(FileUtility.getValidPathString(CatalogExportEngine.outputPath)) + FileUtility.getValidPathString(this.exportFileName));
                dir.mkdir();
                // SXSSFWorkbook is not bound to exportFileFullPath. The path is only logged and
                // used in error messages, so the caller has to write the workbook to the file
                // itself.
                excel2007ExportWriter = new SXSSFWorkbook();
                // The streaming workbook keeps only a window of rows in memory and flushes older
                // rows to temporary files.
                excel2007ExportWriter.createSheet("Sheet_0");
            }
            catch (Exception ioe) {
                final Object[] vargs = { exportFileFullPath };
                throw new CatalogException("catalog.export", "catalog.error.initializingExportFile", vargs, ioe, this.bsession);
            }
        }
        if (excel2007ExportWriter == null) {
            final Object[] vargs = { exportFileFullPath };
            throw new CatalogException("catalog.export", "catalog.error.initializingExportFile", vargs, this.bsession);
        }
        CatalogExportEngine.logger.log(Level.INFO, "Exit");
        return excel2007ExportWriter;
    }

    protected XmlPrintWriter createXmlExportWriter(final String fileName) throws CatalogException {
        CatalogExportEngine.logger.log(Level.INFO, "Enter");
        XmlPrintWriter writer = null;
        String exportFileFullPath = "";
        if (this.exportHistoryVO != null && this.exportHistoryVO.getLogfile() != null && this.exportHistoryVO.getLogfile().length() > 0) {
            // Reuses exportFileName left by an earlier create*ExportWriter call, so the XML file
            // goes into that call's subdirectory. No directory is created here, so that call has
            // to run first.
            exportFileFullPath = String.valueOf(FileUtility.getValidPathString(CatalogExportEngine.outputPath)) + FileUtility.getValidPathString(this.exportFileName) + fileName;
            CatalogExportEngine.logger.log(Level.INFO, "LogFile path:" + exportFileFullPath);
            try {
                final FileOutputStream out = new FileOutputStream(exportFileFullPath);
                try {
                    writer = new XmlPrintWriter(new BufferedWriter(createOSW(out, this.encoding)), true);
                }
                catch (UnsupportedEncodingException e) {
                    CatalogExportEngine.logger.severe(MessageHelper.formatMessage(CatalogExportEngine.env.getMessageByLocale("catalog.error.unsupported.encoding", this.bsession), this.encoding));
                    this.exportFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")), true);
                }
            }
            catch (IOException ioe) {
                final Object[] vargs = { exportFileFullPath };
                throw new CatalogException("catalog.export", "catalog.error.initializingExportFile", vargs, ioe, this.bsession);
            }
        }
        if (writer == null) {
            final Object[] vargs = { exportFileFullPath };
            throw new CatalogException("catalog.export", "catalog.error.initializingExportFile", vargs, this.bsession);
        }
        CatalogExportEngine.logger.log(Level.INFO, "Exit");
        return writer;
    }

	/**
	 * The target path is outputPath, then exportFileName as a directory, then fileName. The file
	 * is opened only when the history record has a non-empty logfile; otherwise a CatalogException
	 * is thrown. mkdir creates only the last directory level, so outputPath must already exist.
	 */
	protected PrintWriter createExportWriter(String fileName) throws CatalogException {
		logger.log(Level.INFO, "Enter");
		PrintWriter exportFileWriter = null;
		String exportFileFullPath = "";
		if (exportHistoryVO != null && exportHistoryVO.getLogfile() != null && exportHistoryVO.getLogfile().length() > 0) {
			exportFileFullPath = FileUtility.getValidPathString(outputPath) + FileUtility.getValidPathString(exportFileName) + FileUtility.getValidFileName(fileName);
			logger.log(Level.INFO, "LogFile path:" + exportFileFullPath);

			try {
				File f = new File(FileUtility.getValidPathString(outputPath) + FileUtility.getValidPathString(exportFileName));
				f.mkdir();

				FileOutputStream out = new FileOutputStream(exportFileFullPath);
				try {
					// Autoflush acts only on println, printf and format. writeExportFile uses
					// print, so its output reaches the file only on flushExportFile or
					// closeExportFile.
					exportFileWriter = new PrintWriter(new BufferedWriter(createOSW(out, encoding)), true);
				} catch (UnsupportedEncodingException e) {
					logger.severe(MessageHelper.formatMessage(
							env.getMessageByLocale("catalog.error.unsupported.encoding", bsession), encoding));
					// When the configured encoding is unsupported, this is logged and the file is
					// written as UTF-8 instead.
					exportFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")), true);
				}		
			} catch (IOException ioe) {
				Object[] vargs = {exportFileFullPath};
				throw new CatalogException("catalog.export", "catalog.error.initializingExportFile", vargs,ioe, bsession);
			}
		}

		if (exportFileWriter == null) {
			Object[] vargs = {exportFileFullPath};
			throw new CatalogException("catalog.export", "catalog.error.initializingExportFile", vargs, bsession);
		} else {
			logger.log(Level.INFO, "Exit");
		}
		return exportFileWriter;
	}

	public String getRepositoryName(){
		String repository = "";
		if(masterDetailObject!=null){
		repository = masterDetailObject.getMasterRepository().getName();	
		}
		return repository;
	}

	public String getMediaData (String medId){
		StringBuffer sb = new StringBuffer();
		return sb.toString();
		
	}

	public String getMediaDataJson (String medId){
		StringBuffer sb = new StringBuffer();
		return sb.toString();
		
	}

	/**
	 * These methods lock on this engine, so writes made through them from several threads to one
	 * engine do not interleave.
	 */
	protected synchronized void writeLog(String msg) {
		if (logFileWriter != null)
			logFileWriter.println(msg);
	}

	protected synchronized void flushLog() {
		if (logFileWriter != null)
			logFileWriter.flush();
	}

	protected synchronized void closeLog() {
		if (logFileWriter != null)
			logFileWriter.close();
	}

	protected synchronized void writeExportFile(String msg, PrintWriter exportFileWriter) {
		if (exportFileWriter != null)
			exportFileWriter.print(msg);
	}

	/**
	 * Separators go before a record, not after it. Once isRowsWritten is set, every record is
	 * prefixed with a comma and rowDelimeter. Before that, the job-wide flag kept in
	 * ExportJobSetting for jobId is checked. A record goes out without the prefix only when
	 * neither this engine nor that setting reports an earlier record and setcheckIfUsedFirst
	 * returns true.
	 */
	protected synchronized void writeExportFileJSON(String msg, PrintWriter exportFileWriter) {
		if(isRowsWritten){
			msg = "," +rowDelimeter+	msg;
		}
		else{
			isRowsWritten = ExportJobSetting.getInstance().checkIfUsedFirst(jobId);
			if(isRowsWritten){
				msg = "," +rowDelimeter+	msg;
			}
			else{
				boolean ischanging = ExportJobSetting.getInstance().setcheckIfUsedFirst(jobId);
				isRowsWritten = true;
				
				if(!ischanging){
					msg = "," +rowDelimeter+	msg;
				}				
			}
		}
		if (exportFileWriter != null)
			
			exportFileWriter.print(msg);
	}

	protected synchronized void writeExportFile(WritableWorkbook exportFileWriter) throws IOException {
		if (exportFileWriter != null)
			exportFileWriter.write();
		
	}

	protected synchronized void flushExportFile(PrintWriter exportFileWriter) {
		if (exportFileWriter != null)
			exportFileWriter.flush();
	}

	protected synchronized void closeExportFile(PrintWriter exportFileWriter) {
		if (exportFileWriter != null)
			exportFileWriter.close();
	}

	protected synchronized void closeExportFile(WritableWorkbook exportFileWriter) throws IOException, WriteException {
		if (exportFileWriter != null)
			exportFileWriter.close();
	}

	protected boolean checkAbortStatus() {
		logger.log(Level.FINE, "check abort status");
		boolean abort = false;
		try {
			if (exportHistoryVO != null && exportHistoryVO.getBjob() != null && exportHistoryVO.getBjob().getJobId() != null) {
				abort = jobsFacade.checkAbortStatus(exportHistoryVO.getBjob().getJobId());
				if (abort) {
					// The status is only set on exportHistoryVO here; updateExportHistoryStatus is
					// what stores it. Any exception is swallowed and reported as no abort.
					exportHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_ABORT_ATTEMPT);
				}
			}
			logger.log(Level.FINE, "check abort status=" + abort);
		}catch (Exception e) {}
		return abort;
	}

	protected void updateExportHistoryStatus() throws CatalogException {
		try {
			synchronized (historyLock) {
				// Only a history record that already has an id is stored, and the returned record
				// replaces exportHistoryVO.
				if (exportHistoryVO != null && exportHistoryVO.getJobHistoryId() != null) {
					exportHistoryVO = historyFacade.storeJobHistory(exportHistoryVO, bsession);
				}
			}
		}catch (CatalogException ex) {
			Object[] vargs ={};
			throw new CatalogException("catalog.export", "catalog.error.export.updateExportHistoryStatus", vargs, ex, bsession);
		}
	}

	protected void initializeExportSettings(){
	}

	public static String format(Object obj) {
		String returnText = "";
		if (obj != null && obj.toString().length() > 0) {
			returnText = obj.toString();
			int fsIndex = returnText.indexOf(fieldSeparator);
			int tqIndex = returnText.indexOf(textQualifier);
			int rdIndex = returnText.indexOf(rowDelimeter);
			if (fsIndex >= 0 || tqIndex >= 0 || rdIndex >= 0) {
				// Quoting doubles each embedded qualifier. With the default comma and double
				// quote, the value a,"b" is written as "a,""b""". The qualifier is passed to
				// replaceAll both as a regular expression and as replacement text; the default
				// double quote is literal in both roles.
				returnText = textQualifier + returnText.replaceAll(textQualifier, textQualifier + textQualifier) + textQualifier;
			}
		}
		return returnText;
	}

	public static String formatJson(Object obj) {
		String returnText = "";
		if (obj != null && obj.toString().length() > 0) {
			returnText = obj.toString();
			
			
		}
		return returnText;
	}

	public static String formatExcel(Object obj) {
		String returnText = "";
		if (obj != null && obj.toString().length() > 0) {
			returnText = obj.toString();
		}
		return returnText;
	}

	public static String formatExcel2007(Object obj) {
		String returnText = "";
		if (obj != null && obj.toString().length() > 0) {
			returnText = obj.toString();
			
			// CRLF pairs become a single LF, while a lone CR is left as is.
			int rdIndex = returnText.indexOf("\r\n");
			if (rdIndex >= 0) {
				returnText = returnText.replaceAll("\r\n", "\n");
			}
			
		}
		return returnText;
	}

	public CustomFormatAttrLanguage constructCustomFormatAttrLanguage(BformatAttr fa, Blanguage lang) {
		// The language is kept only when the attribute's multi-language indicator is 1; otherwise
		// the column carries no language.
		if(fa !=null && fa.getMultiLangSupportInd() !=null && fa.getMultiLangSupportInd().intValue()==1){
			return new CustomFormatAttrLanguage(fa, lang);
		}else{
			return new CustomFormatAttrLanguage(fa, null);
		}
	}

	public CustomFormatAttrLanguage constructCustomFormatAttrLanguage(BuserPrefDisplayAttr da, BformatAttr fmtAttr, Blanguage lang) {
		// A language set on the display entry takes precedence. Otherwise the display entry's own
		// format attribute, not fmtAttr, decides whether lang applies.
		if(da.getBlanguage()!=null){
			return new CustomFormatAttrLanguage(fmtAttr, da.getBlanguage());
		}else if(da.getBformatAttr()!=null && da.getBformatAttr().getMultiLangSupportInd() != null && da.getBformatAttr().getMultiLangSupportInd().intValue()==1){
			return new CustomFormatAttrLanguage(fmtAttr, lang);
		}else{
			return new CustomFormatAttrLanguage(fmtAttr, null);
		}
	}

	private void populateAttributeList(Blanguage lang) throws Exception  {
		// The None and ItemId settings turn off the separate item state field. The preference path
		// and projection flag 2 also turn it off further down.
		if (this.exportItemStateFieldsToInclude.equalsIgnoreCase("None") || this.exportItemStateFieldsToInclude.equalsIgnoreCase("ItemId")) {
			exportItemStateField = false;
		}
		ArrayList<CustomFormatAttrLanguage> attributeList = new ArrayList<CustomFormatAttrLanguage>();
		HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
		if (exportHistoryVO.getUserLogin() != null && !exportHistoryVO.getUserLogin().trim().equalsIgnoreCase("system")) {
			Buser user = AdminFacade.getInstance().getUser(exportHistoryVO.getUserLogin(), bsession);
			if (!DataAccessHelper.isSystemUser(user, bsession)) {
				// Security is computed for the user who ran the export, using a session built from
				// the current one's fields but carrying that user.
				Bsession userSession = new Bsession(user, bsession.getLoginDatetime(), bsession.getLogoutDatetime(), bsession.getRemoteHost(), bsession.getDisableExpirationInd(),
						bsession.getReclock(), bsession.getLanguage(), bsession.getEncoding(), null,bsession.getSecurityContextValue());
				attrSecurityMap = SecurityFacade.getInstance().getAttrSecurityMap(masterDetailObject.getMasterRepository().getRepositoryId(), 0, userSession);

			}
		}
		// Only readable attributes are kept. A null map means security removes no attribute; this
		// happens for a null or "system" login or a system user.
		if(attrSecurityMap!=null){
			attributeSecurityMap = new HashMap<Long, AttrSecurityObject>();
			Iterator<Long> iter = attrSecurityMap.keySet().iterator();
			while(iter.hasNext()){
				Long key = iter.next();
				AttrSecurityObject aso = attrSecurityMap.get(key);
				if(aso.getCanRead()){
					attributeSecurityMap.put(key, aso);
				}
			}				
		}else{
			attributeSecurityMap = null;
		}
		// The user preference alone drives the columns when there is no projection list and
		// projectionFlag is null or 1. In that case item state fields come only from preference
		// entries.
		if (this.bUserPreference != null && this.projectionList == null && (this.projectionFlag == null || this.projectionFlag.intValue() == 1)) {
			this.exportItemStateField = false;
			ArrayList<BuserPrefDisplayAttr> displayAttrList = new ArrayList<BuserPrefDisplayAttr>(this.bUserPreference.getBuserPrefDisplayAttrs());
			Collections.sort(displayAttrList, new Comparator<Object>() {
				@Override
				public int compare(Object o1, Object o2) {
					Long seq1 = ((BuserPrefDisplayAttr) o1).getSeqNum();
					Long seq2 = ((BuserPrefDisplayAttr) o2).getSeqNum();
					// The order is ascending seqNum, and every display attribute must have a
					// non-null seqNum.
					return seq1.intValue() - seq2.intValue();
				}
			});

			Iterator iterator = displayAttrList.iterator();
			BuserPrefDisplayAttr display;
			BformatAttr formatAttr;
			while (iterator.hasNext()) {
				display = (BuserPrefDisplayAttr) iterator.next();
				// Entries with a negative itemStateColumn skip both the format map lookup and the
				// security check.
				if (display.getItemStateColumn() != null && display.getItemStateColumn().intValue() < 0) {
					attributeList.add(constructCustomFormatAttrLanguage(display, display.getBformatAttr(),lang));
				} else {
					formatAttr = masterDetailObject.getFormatAttrMap().get(display.getBformatAttr().getFormatAttrId());
					if (formatAttr != null && (attributeSecurityMap==null || attributeSecurityMap.containsKey(formatAttr.getFormatAttrId()))) {
						attributeList.add(constructCustomFormatAttrLanguage(display, formatAttr, lang));
					}
				}
			}
			this.exportAttributeList = attributeList;

			linkedLevelOrderMap = new HashMap<Long, BuserPrefLevel>();
			linkedLevelMap = getLinkedLevels(bUserPreference, linkedLevelOrderMap, bsession);

		} else {

			int projFlag = 0;
			if (this.projectionFlag != null) {
				projFlag = this.projectionFlag.intValue();
			}

			// Flag 3 never takes this path, flag 1 needs a user preference, and flag 2 needs a
			// projection list. Every other case falls back to the repository's format attribute
			// mappings. With flag 1 this path is reached only when a projection list is present,
			// and the list is then not read below.
			if (projFlag != 3 && (this.bUserPreference != null || projFlag != 1) && (this.projectionList != null || projFlag != 2)) {
				HashMap<Long, Long> attrIdHash = new HashMap<Long, Long>();
				// Flag 2 uses only the projection list. For the other flags the preference columns
				// come first, and attrIdHash records them so projection entries do not repeat
				// them.
				if (this.bUserPreference != null && projFlag != 2) {
					ArrayList<BuserPrefDisplayAttr> displayAttrList = new ArrayList<BuserPrefDisplayAttr>(this.bUserPreference.getBuserPrefDisplayAttrs());
					Collections.sort(displayAttrList, new Comparator<BuserPrefDisplayAttr>() {
						@Override
						public int compare(BuserPrefDisplayAttr o1, BuserPrefDisplayAttr o2) {
							Long seq1 = o1.getSeqNum();
							Long seq2 = o2.getSeqNum();
							return seq1.intValue() - seq2.intValue();
						}
					});
					Iterator iterator = displayAttrList.iterator();
					BuserPrefDisplayAttr display;
					BformatAttr formatAttr;
					while (iterator.hasNext()) {
						display = (BuserPrefDisplayAttr) iterator.next();
						formatAttr = masterDetailObject.getFormatAttrMap().get(display.getBformatAttr().getFormatAttrId());
						if (formatAttr != null && (attributeSecurityMap==null || attributeSecurityMap.containsKey(formatAttr.getFormatAttrId()))) {
							attributeList.add(constructCustomFormatAttrLanguage(display, formatAttr, lang));
							attrIdHash.put(formatAttr.getFormatAttrId(), formatAttr.getFormatAttrId());
						}
					}
				}

				if (this.projectionList != null && this.projectionList.length != 0 && projFlag != 1) {

					if (projFlag == 2) {
						this.exportItemStateField = false;
					}
					for (int i = 0; i < this.projectionList.length; i++) {
						String colName = this.projectionList[i];
						BformatAttr formatAttr;

						Long formatId = null;
						// A name that is not a format attribute name throws here. It is then tried
						// as an item state name, but only when item state is not exported as a
						// separate field.
						try {
							formatId = EPIMUtility.getFormatAttrIdFromFName(colName);
						} catch (Exception e) {
							if (!exportItemStateField) {
								formatId = EPIMUtility.getItemStateFormatAttrId(colName);
							}
						}

						if (formatId != null) {
							// An id of zero also takes the item state branch.
							if (formatId > 0) {
								formatAttr = masterDetailObject.getFormatAttrMap().get(formatId);
								if (formatAttr != null && (attributeSecurityMap==null || attributeSecurityMap.containsKey(formatAttr.getFormatAttrId()))) {
									if (projFlag == 2) {
										attributeList.add(constructCustomFormatAttrLanguage(formatAttr,lang));
									} else {
										if (!attrIdHash.containsKey(formatAttr.getFormatAttrId())) {
											attributeList.add(constructCustomFormatAttrLanguage(formatAttr,lang));
										}
									}
								}
							} else {
								// Item state columns are carried as attributes with a non-positive id
								formatAttr = new BformatAttr();
								formatAttr.setFormatAttrId(formatId);
								attributeList.add(constructCustomFormatAttrLanguage(formatAttr,lang));
							}
						}

					}
				}
			} else {

				List<BrepositoryFmtAttrMapping> fmtAttrMappingList = masterDetailObject.getRepositoryFmtAttrMappingList();
				if (fmtAttrMappingList != null && fmtAttrMappingList.size() > 0) {
					attributeList = new ArrayList<CustomFormatAttrLanguage>(fmtAttrMappingList.size());
					for (int i = 0; i < fmtAttrMappingList.size(); i++) {
						BrepositoryFmtAttrMapping attrMapping = fmtAttrMappingList.get(i);
						BformatAttr formatAttr = masterDetailObject.getFormatAttrMap().get(attrMapping.getBformatAttr().getFormatAttrId());
						if (formatAttr != null && (attributeSecurityMap==null || attributeSecurityMap.containsKey(formatAttr.getFormatAttrId()))) {
							attributeList.add(constructCustomFormatAttrLanguage(formatAttr,lang));
						}
					}
					// Only this fallback is reordered after filtering. The other paths keep
					// preference seqNum order or projection order.
					Collections.sort(attributeList, new CustomFormatAttrLanguageComparator());
				}
			}

			this.exportAttributeList = attributeList;

		}
	}

	public static String getLanguageExt(Blanguage lang){
		String retVal = null;
		if(lang!=null){
			retVal= lang.getExtension() ;
		}
		return retVal;
	}

	public static Object getItemDataVal(Long attrKey, CustomRepositoryItem itemData) throws Exception {
		// getLanguageExt(null) yields null, so neither overload passes a language extension. The
		// first passes null for dataType and for the fourth argument; the second passes an empty
		// string as the fourth.
		return getItemDataVal(attrKey,itemData, null, null, getLanguageExt(null)) ;
	}

	public static Object getItemDataVal(Long attrKey, CustomRepositoryItem itemData, String dataType) throws Exception {
		return getItemDataVal(attrKey,itemData, dataType, "", getLanguageExt(null));
	}

	/**
	 * Gets the value stored in the item data for the given attribute key,
	 * converted according to the given data type.
	 *
	 * @param attrKey
	 * @param itemData
	 * @param dataType
	 * @param prefix
	 * @param languageExt
	 * @return Data value or null if there is no value for the attribute.
	 */
	public static Object getItemDataVal(Long attrKey, CustomRepositoryItem itemData, String dataType, String prefix, String languageExt) throws Exception {
		Object retVal = null;
		if (attrKey != null) {
			if (prefix == null) {
				prefix = "";
			}

			// The lookup key is prefix + "F_" + attrKey, plus "_" + languageExt when a language is
			// given. For example, prefix "P", attrKey 42 and languageExt "fr" give "PF_42_fr".
			// With a null prefix and no language the key is just "F_42".
			String key = prefix + "F_" + String.valueOf(attrKey);
			if (languageExt != null && languageExt.length() > 0) {
				key += "_" + languageExt;
			}
			// A missing key and a key mapped to null both give null.
			if (itemData.getItemMap().containsKey(key)) {
				CustomFormatAttrValue valObj = itemData.getItemMap().get(key);

				if (valObj != null) {
					if (dataType == null) {
						retVal = valObj.getValue();
					} else {
						// With a data type given, an empty or whitespace-only value becomes null.
						// With a null data type the raw value is returned, even when it is blank.
						if ((valObj.getValue() == null) || (valObj.getValue().trim().length() == 0)) {
							retVal = null;
						} else if (dataType.toUpperCase().indexOf("CHAR") >= 0) {
							retVal = valObj.getValue();
						} else if (dataType.equalsIgnoreCase("DATE") || dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP")) {
							retVal = DateUtility.getDateValue(valObj.getValue());
						} else if (dataType.equalsIgnoreCase("INTEGER")) {
							// The text is not trimmed first, so " 5" or "5.0" throws
							// NumberFormatException to the caller. BIGINT and DECIMAL parsing
							// behave the same way.
							retVal = new Integer(valObj.getValue());
						} else if (dataType.equalsIgnoreCase("BOOLEAN")) {
							// Any text other than "true" in some case, including "yes" or "1",
							// gives false.
							retVal = new Boolean(valObj.getValue());
						} else if (dataType.equalsIgnoreCase("BIGINT")) {
							retVal = new BigInteger(valObj.getValue());
						} else if (dataType.equalsIgnoreCase("DECIMAL") || dataType.equalsIgnoreCase("CURRENCY")) {
							retVal = new Double(valObj.getValue());
						}
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * Gets the raw value stored in the item data for the given attribute key.
	 *
	 * @param attrKey
	 * @param itemData
	 * @return Data value or null if there is no value for the attribute.
	 */
	public static Object getItemDataVal(Long attrKey, HashMap<String, CustomFormatAttrValue> itemData) throws Exception {
		Object retVal = null;
		if (attrKey != null) {
			// This overload applies no prefix, no language suffix and no type conversion. Blank
			// values come back unchanged.
			String key = "F_" + String.valueOf(attrKey);
			if (itemData.containsKey(key)) {
				CustomFormatAttrValue valObj = itemData.get(key);
				if (valObj != null) {
					retVal = valObj.getValue();
				}
			}
		}
		return retVal;
	}

	/**
	 * The opening bracket is written only once per file. A second call with mainWriterAlreadyDone
	 * true must not start another array.
	 */
	protected void exportHeaderJSON(PrintWriter exportFileWriter1, boolean mainWriterAlreadyDone) throws Exception {
		StringBuffer sb = new StringBuffer();

		/* Export header if does not exist */
		if (!mainWriterAlreadyDone) {
			sb.append("[");
			sb.append(rowDelimeter);
			writeExportFile(sb.toString(), exportFileWriter1);
			flushExportFile(exportFileWriter1);
		}
	}

	/**
	 * This opens Repository and Items. exportXmlFooter must run afterwards to close them, or the
	 * file is not well-formed XML.
	 */
	protected void exportXmlHeader(PrintWriter exportXMLFileWriter, String repoName) throws CatalogException {
		// Timestamps are written in GMT as MM/dd/yyyy HH:mm:ss, whatever the server's time zone.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
		String currentTime = StringUtils.formatDate(calendar.getTime(), "MM/dd/yyyy HH:mm:ss");
		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append(CRLF);

		sb.append("<!--" + env.getMessageByLocale("product.version", this.bsession) + "-->");
		sb.append(CRLF);
		sb.append("<Repository>");
		sb.append(CRLF);
		sb.append("<Header>");
		sb.append(CRLF);
		sb.append(XMLUtils.formatElement("creationDateTime", currentTime));
		sb.append(XMLUtils.formatElement("RepositoryName", repoName));

		sb.append("</Header>");
		sb.append(CRLF);
		sb.append("<Items>");
		sb.append(CRLF);

		writeExportFile(sb.toString(), exportXMLFileWriter);
		flushExportFile(exportXMLFileWriter);
	}

	/**
	 * This closes the elements opened by exportXmlHeader, in reverse order.
	 */
	protected void exportXmlFooter(PrintWriter exportXMLFileWriter) throws CatalogException {
		StringBuffer sb = new StringBuffer();

		sb.append("</Items>");
		sb.append(CRLF);
		sb.append("</Repository>");
		sb.append(CRLF);

		writeExportFile(sb.toString(), exportXMLFileWriter);
		flushExportFile(exportXMLFileWriter);
	}

	protected void exportJSONFooter(PrintWriter exportJSONFileWriter) throws CatalogException {
		StringBuffer sb = new StringBuffer();

		// The delimiter before "]" ends the last record's line, so the closing bracket stands on
		// its own line.
		sb.append(rowDelimeter + "]");
		sb.append(rowDelimeter);

		writeExportFile(sb.toString(), exportJSONFileWriter);
		flushExportFile(exportJSONFileWriter);
	}

	/**Export Style Map Method
	 *
	 * @param styleMap
	 * @param exportInfoXmlString
	 * @param bsession
	 */
	public boolean exportStyleMap(BstyleMap styleMap, String exportInfoXmlString, Bsession bsession) throws CatalogException {
		boolean result = true;
		WritableWorkbook curExportExcelFileWriter = null;

		if (styleMap == null) {
			logger.severe("no style map provided.");
			throw new CatalogException("catalog.export", "catalog.error.export.styleMap.noStyleMap", new Object[]{}, bsession);
		}

		// The export info must parse into a non-empty map. Otherwise nothing is written and a
		// CatalogException is thrown.
		HashMap<String, String> exportInfoMap = convertExportInfoFromXMLStringToHashMap(exportInfoXmlString);
		if ((exportInfoMap == null) || (exportInfoMap.size() <= 0)) {
			logger.severe("No exportInfoXmlString provided.");
			throw new CatalogException("catalog.export", "catalog.error.export.styleMap.noExportInfoXmlString", new Object[]{}, bsession);
		}

		try {
			// If the export info has no file type, the equalsIgnoreCase call below throws inside
			// the try. The caller then sees a CatalogException, not the raw exception.
			String fileType = exportInfoMap.get(EPIMConstants.FILE_TYPES);
			String fileName = exportInfoMap.get(EPIMConstants.FILE_Name);

			PrintWriter exportWriter = null;

			// Any file type other than CSV or XML, including an unknown or misspelled one, goes to
			// the Excel branch.
			if (fileType.equalsIgnoreCase(EPIMConstants.FILE_TYPE_CSV) || fileType.equalsIgnoreCase(EPIMConstants.FILE_TYPE_XML)) {
				exportWriter = createExportWriter(env.getConfig("export.output.path"), fileName, fileType);

				if (fileType.equalsIgnoreCase(EPIMConstants.FILE_TYPE_CSV)) {
					doExportStyleMapToCsvFile(exportWriter, styleMap);
					// The writer is closed as soon as its single document is written. The method
					// returns here, so the Excel path below is skipped.
					exportWriter.close();
					exportWriter = null;
					return true;
				} else {
					doExportStyleMapToXmlFile(exportWriter, styleMap);
					exportWriter.close();
					exportWriter = null;
					return true;
				}

			} else {
				// Excel Type
				curExportExcelFileWriter = createExcelExportWriter(env.getConfig("export.output.path"), fileName, fileType);
				doExportStyleMapToExcelFile(curExportExcelFileWriter, styleMap, bsession);
				// The workbook content reaches the file only on write(), so write() must run
				// before close().
				curExportExcelFileWriter.write();
				curExportExcelFileWriter.close();
				curExportExcelFileWriter = null;
			}
		} catch (Exception ex) {
			result = false;
			logger.severe(ex.getMessage());
			logger.severe(ex);
			// Any failure while writing is rethrown as a CatalogException carrying the style map
			// name and the original message.
			throw new CatalogException("catalog.export", "catalog.error.export.styleMap", new Object[]{styleMap.getName(), ex.getMessage()}, bsession);
		}

		return result;
	}

	/**Export Syndication Template Mappings
	 *
	 * @param syndTemp
	 * @param exportInfoXmlString
	 * @param bsession
	 */
	public boolean exportSyndicationTemplateMappings(BpubContext syndTemp, String exportInfoXmlString, Bsession bsession) throws CatalogException {
		boolean result = true;
		WritableWorkbook curExportExcelFileWriter = null;

		if (syndTemp == null) {
			logger.severe("no Syndication Tempalteprovided.");
			throw new CatalogException("catalog.export", "catalog.error.export.styleMap.noPubContext", new Object[]{}, bsession);
		}

		HashMap<String, String> exportInfoMap = convertExportInfoFromXMLStringToHashMap(exportInfoXmlString);
		if ((exportInfoMap == null) || (exportInfoMap.size() <= 0)) {
			logger.severe("No exportInfoXmlString provided.");
			throw new CatalogException("catalog.export", "catalog.error.export.styleMap.noExportInfoXmlString", new Object[]{}, bsession);
		}

		try {
			String fileType = exportInfoMap.get(EPIMConstants.FILE_TYPES);
			String fileName = exportInfoMap.get(EPIMConstants.FILE_Name);

			PrintWriter exportWriter = null;
			// The publish engine is built once before branching and shared by all three output
			// formats.
			CatalogPublishEngine pubEngine = new CatalogPublishEngine(syndTemp, bsession);

			if (fileType.equalsIgnoreCase(EPIMConstants.FILE_TYPE_CSV) || fileType.equalsIgnoreCase(EPIMConstants.FILE_TYPE_XML)) {

				exportWriter = createExportWriter(env.getConfig("export.output.path"), fileName, fileType);

				if (fileType.equalsIgnoreCase(EPIMConstants.FILE_TYPE_CSV)) {

					doExportSyndicationTemplateMappingsToCsvFile(exportWriter, syndTemp, pubEngine);
					exportWriter.close();
					exportWriter = null;
					return true;
				} else {
					doExportSyndicationTemplateMappingsToXmlFile(exportWriter, syndTemp, pubEngine);
					exportWriter.close();
					exportWriter = null;
					return true;
				}
			} else {
				// Excel Type
				curExportExcelFileWriter = createExcelExportWriter(env.getConfig("export.output.path"), fileName, fileType);
				doExportSyndicationTemplateMappingsToExcelFile(curExportExcelFileWriter, syndTemp, pubEngine, bsession);
				curExportExcelFileWriter.write();
				curExportExcelFileWriter.close();
				curExportExcelFileWriter = null;
			}
		} catch (Exception ex) {
			result = false;
			logger.severe(ex.getMessage());
			logger.severe(ex);
			// Failures are reported under the same message key as the style map export, with the
			// template name as the first argument.
			throw new CatalogException("catalog.export", "catalog.error.export.styleMap", new Object[]{syndTemp.getName(), ex.getMessage()}, bsession);
		}

		return result;
	}

	/**Do Export Style Map to Excel file
	 *
	 * @param exportExcelFileWriter
	 * @param styleMap
	 * @param bsession
	 */
	private static void doExportStyleMapToExcelFile(WritableWorkbook exportExcelFileWriter, BstyleMap styleMap, Bsession bsession) throws Exception {

		// The workbook from createExcelExportWriter must already hold a first sheet. Every cell
		// goes there.
		WritableSheet sheet = exportExcelFileWriter.getSheet(0);

		// keep track of the rows and cols numbers as they write to ensure consistent mapping of column position to data
		int row = 0;
		int col = 0;

		// Make our column headings bold
		WritableFont arial10ptBold = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
		WritableCellFormat arial10BoldFormat = new WritableCellFormat(arial10ptBold);

		// write the header line
		sheet.addCell(new Label(col++, row, "styleMapGroupName", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, env.getMessageByLocale("styleMap.export.file.column.header.styleMapName", bsession, "name"), arial10BoldFormat));
		sheet.addCell(new Label(col++, row, env.getMessageByLocale("styleMap.export.file.column.header.styleMapDescription", bsession, "description"), arial10BoldFormat));
		sheet.addCell(new Label(col++, row, env.getMessageByLocale("styleMap.export.file.column.header.styleMapElementName", bsession, "elementName"), arial10BoldFormat));
		sheet.addCell(new Label(col++, row, env.getMessageByLocale("styleMap.export.file.column.header.styleMapElementDescription", bsession, "elementDescription"), arial10BoldFormat));
		sheet.addCell(new Label(col++, row, env.getMessageByLocale("styleMap.export.file.column.header.styleMapElementType", bsession, "elementType"), arial10BoldFormat));
		sheet.addCell(new Label(col++, row, env.getMessageByLocale("styleMap.export.file.column.header.styleMapElementSeqNum", bsession, "elementSeqNum"), arial10BoldFormat));
		sheet.addCell(new Label(col++, row, env.getMessageByLocale("styleMap.export.file.column.header.styleMapMaxIconCount", bsession, "maxIconCount"), arial10BoldFormat));
		sheet.addCell(new Label(col++, row, env.getMessageByLocale("styleMap.export.file.column.header.styleMapMaxRepeatCountt", bsession, "maxRepeatCount"), arial10BoldFormat));
		sheet.addCell(new Label(col++, row, env.getMessageByLocale("styleMap.export.file.column.header.styleMapRemoveFromOutputInd", bsession, "removeFromOutputInd"), arial10BoldFormat));

		// With a null or empty element list, one row is still written with the style map columns
		// filled and the element columns blank. The export is therefore never header-only.
		if (styleMap.getBdesignElements() != null && styleMap.getBdesignElements().size() > 0) {

			Iterator<BdesignElement> iterator = styleMap.getBdesignElements().iterator();
			BdesignElement designElement = null;
			while (iterator.hasNext()) {

				// Row 0 holds the headings, so incrementing before writing puts the first element
				// on row 1.
				row++;
				col = 0;

				designElement = iterator.next();

				sheet.addCell(new Label(col++, row, formatExcel(styleMap.getBstyleMapGroup().getName())));
				sheet.addCell(new Label(col++, row, formatExcel(styleMap.getName())));
				sheet.addCell(new Label(col++, row, formatExcel(styleMap.getDescription())));
				sheet.addCell(new Label(col++, row, formatExcel(designElement.getElementName())));
				sheet.addCell(new Label(col++, row, formatExcel(designElement.getElementDescription())));
				sheet.addCell(new Label(col++, row, formatExcel(designElement.getElementType())));
				sheet.addCell(new Label(col++, row, formatExcel(designElement.getElementSeqNum())));
				sheet.addCell(new Label(col++, row, formatExcel(designElement.getMaxIconCount())));
				sheet.addCell(new Label(col++, row, formatExcel(designElement.getMaxRepeatCount())));
				sheet.addCell(new Label(col++, row, formatExcel(designElement.getRemoveFromOutputInd())));
			}
		} else {
			row++;
			col = 0;

			sheet.addCell(new Label(col++, row, formatExcel(styleMap.getBstyleMapGroup().getName())));
			sheet.addCell(new Label(col++, row, formatExcel(styleMap.getName())));
			sheet.addCell(new Label(col++, row, formatExcel(styleMap.getDescription())));
			sheet.addCell(new Label(col++, row, formatExcel("")));
			sheet.addCell(new Label(col++, row, formatExcel("")));
			sheet.addCell(new Label(col++, row, formatExcel("")));
			sheet.addCell(new Label(col++, row, formatExcel(null)));
			sheet.addCell(new Label(col++, row, formatExcel(null)));
			sheet.addCell(new Label(col++, row, formatExcel(null)));
			sheet.addCell(new Label(col++, row, formatExcel(null)));
		}
	}

	/**
	 * Do export the style map to xml file
	 * @param exportWriter
	 * @param styleMap
	 */
	private void doExportStyleMapToXmlFile(PrintWriter exportWriter, BstyleMap styleMap) {

		// Unlike the repository export, the whole style map document is built in one buffer and
		// written with a single write.
		StringBuffer sb = new StringBuffer();

		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
		String currentTime = StringUtils.formatDate(calendar.getTime(), "MM/dd/yyyy HH:mm:ss");

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append(CRLF);
		sb.append("<!--" + env.getMessageByLocale("product.version", this.bsession) + "-->");
		sb.append(CRLF);
		sb.append("<styleMap>");
		sb.append(CRLF);

		sb.append("<header>");
		sb.append(CRLF);
		sb.append(XMLUtils.formatElement("creationDateTime", currentTime));
		sb.append("</header>");
		sb.append(CRLF);

		sb.append(XMLUtils.formatElement("styleMapGroupName", styleMap.getBstyleMapGroup().getName()));
		sb.append(XMLUtils.formatElement("name", styleMap.getName()));
		sb.append(XMLUtils.formatElement("description", styleMap.getDescription()));

		sb.append("<designElementList>");
		sb.append(CRLF);
		// A null or empty element list still produces an empty designElementList element.
		if (styleMap.getBdesignElements() != null && styleMap.getBdesignElements().size() > 0) {

			Iterator<BdesignElement> iterator = styleMap.getBdesignElements().iterator();
			BdesignElement designElement = null;
			while (iterator.hasNext()) {

				sb.append("<BdesignElement>");
				sb.append(CRLF);

				designElement = iterator.next();

				sb.append(XMLUtils.formatElement("elementName", designElement.getElementName()));
				sb.append(XMLUtils.formatElement("elementDescription", designElement.getElementDescription()));
				sb.append(XMLUtils.formatElement("elementType", designElement.getElementType()));
				sb.append(XMLUtils.formatElement("elementSeqNum", designElement.getElementSeqNum()));
				sb.append(XMLUtils.formatElement("maxIconCount", designElement.getMaxIconCount()));
				sb.append(XMLUtils.formatElement("maxRepeatCount", designElement.getMaxRepeatCount()));
				sb.append(XMLUtils.formatElement("removeFromOutputInd", designElement.getRemoveFromOutputInd()));

				sb.append("</BdesignElement>");
				sb.append(CRLF);
			}
		}

		sb.append("</designElementList>");
		sb.append(CRLF);

		sb.append("</styleMap>");

		writeExportFile(sb.toString(), exportWriter);
		flushExportFile(exportWriter);

	}

	/**Do Export Style Map to CSV file
	 *
	 * @param exportWriter
	 * @param styleMap
	 */
	private void doExportStyleMapToCsvFile(PrintWriter exportWriter, BstyleMap styleMap) {

		// write the header line
		StringBuffer sb = new StringBuffer();
		// This writes one header row of ten fields. Every data row below must supply ten fields in
		// the same order.
		sb.append(format(env.getMessageByLocale("styleMap.export.file.column.header.styleMapGroupName", bsession, "Style Map Group Name")));
		sb.append(fieldSeparator);
		sb.append(format(env.getMessageByLocale("styleMap.export.file.column.header.styleMapName", bsession, "name")));
		sb.append(fieldSeparator);
		sb.append(format(env.getMessageByLocale("styleMap.export.file.column.header.styleMapDescription", bsession, "description")));
		sb.append(fieldSeparator);
		sb.append(format(env.getMessageByLocale("styleMap.export.file.column.header.styleMapElementName", bsession, "elementName")));
		sb.append(fieldSeparator);
		sb.append(format(env.getMessageByLocale("styleMap.export.file.column.header.styleMapElementDescription", bsession, "elementDescription")));
		sb.append(fieldSeparator);
		sb.append(format(env.getMessageByLocale("styleMap.export.file.column.header.styleMapElementType", bsession, "elementType")));
		sb.append(fieldSeparator);
		sb.append(format(env.getMessageByLocale("styleMap.export.file.column.header.styleMapElementSeqNum", bsession, "elementSeqNum")));
		sb.append(fieldSeparator);
		sb.append(format(env.getMessageByLocale("styleMap.export.file.column.header.styleMapMaxIconCount", bsession, "maxIconCount")));
		sb.append(fieldSeparator);
		sb.append(format(env.getMessageByLocale("styleMap.export.file.column.header.styleMapMaxRepeatCount", bsession, "maxRepeatCount")));
		sb.append(fieldSeparator);
		sb.append(format(env.getMessageByLocale("styleMap.export.file.column.header.styleMapRemoveFromOutputInd", bsession, "removeFromOutputInd")));
		sb.append(rowDelimeter);

		writeExportFile(sb.toString(), exportWriter);
		flushExportFile(exportWriter);

		// The three style map columns are the same on every row, so they are formatted once and
		// reused as the start of each row.
		sb = new StringBuffer();
		sb.append(format(styleMap.getBstyleMapGroup().getName()));
		sb.append(fieldSeparator);
		sb.append(format(styleMap.getName()));
		sb.append(fieldSeparator);
		sb.append(format(styleMap.getDescription()));
		String styleMapDataString = sb.toString();

		if (styleMap.getBdesignElements() != null && styleMap.getBdesignElements().size() > 0) {

			Iterator<BdesignElement> iterator = styleMap.getBdesignElements().iterator();
			BdesignElement designElement = null;
			while (iterator.hasNext()) {

				designElement = iterator.next();

				// Each row starts from a fresh copy, so the shared prefix never picks up fields
				// from the previous element.
				sb = new StringBuffer(styleMapDataString);
				sb.append(fieldSeparator);
				sb.append(format(designElement.getElementName()));
				sb.append(fieldSeparator);
				sb.append(format(designElement.getElementDescription()));
				sb.append(fieldSeparator);
				sb.append(format(designElement.getElementType()));
				sb.append(fieldSeparator);
				sb.append(format(designElement.getElementSeqNum()));
				sb.append(fieldSeparator);
				sb.append(format(designElement.getMaxIconCount()));
				sb.append(fieldSeparator);
				sb.append(format(designElement.getMaxRepeatCount()));
				sb.append(fieldSeparator);
				sb.append(format(designElement.getRemoveFromOutputInd()));
				sb.append(rowDelimeter);

				// Flushing after every row keeps written rows on disk if a later element fails.
				writeExportFile(sb.toString(), exportWriter);
				flushExportFile(exportWriter);
			}
		} else {

			// empty values for the seven design element columns
			sb = new StringBuffer(styleMapDataString);
			sb.append(fieldSeparator);
			sb.append("");
			sb.append(fieldSeparator);
			sb.append("");
			sb.append(fieldSeparator);
			sb.append("");
			sb.append(fieldSeparator);
			sb.append("");
			sb.append(fieldSeparator);
			sb.append("");
			sb.append(fieldSeparator);
			sb.append("");
			sb.append(fieldSeparator);
			sb.append("");
			sb.append(rowDelimeter);

			writeExportFile(sb.toString(), exportWriter);
			flushExportFile(exportWriter);
		}
	}

	/**
	 * Header texts are looked up with the instance field bsession, not the session passed to the
	 * export call.
	 */
	private void doExportSyndicationTemplateMappingsToCsvFile(PrintWriter exportWriter,
			BpubContext syndTemp, CatalogPublishEngine pubEngine) throws Exception {
		// Write the header
		StringBuffer sb = new StringBuffer();
		sb.append(
				format(env.getMessageByLocale(
						"syndtemp.export.file.column.header.syndTempMappingsGroupName",
						bsession, "name"))).append(fieldSeparator);
		sb.append(
				format(env.getMessageByLocale(
						"syndtemp.export.file.column.header.syndTempMappingsName",
						bsession, "name"))).append(fieldSeparator);
		sb.append(
				format(env.getMessageByLocale(
						"syndtemp.export.file.column.header.syndTempMappingsDisplayName",
						bsession, "elementDisplayName"))).append(fieldSeparator);
		sb.append(
				format(env.getMessageByLocale(
						"syndtemp.export.file.column.header.syndTempMappingsReqInd",
						bsession, "dataRequiredInd"))).append(fieldSeparator);
		sb.append(
				format(env.getMessageByLocale(
						"syndtemp.export.file.column.header.syndTempMappingsMapping",
						bsession, "elementFormula"))).append(fieldSeparator);
		sb.append(rowDelimeter);
		writeExportFile(sb.toString(), exportWriter);
		flushExportFile(exportWriter);

		// Write the content.
		sb = new StringBuffer();
		sb.append(format(syndTemp.getBpubContextGroup().getName())).append(fieldSeparator);
		sb.append(format(syndTemp.getName()));

		// This group-and-name prefix is copied to the start of every data row.
		String syndTempDataString = sb.toString();

		if (syndTemp.getBpubContextMappings() != null
				&& syndTemp.getBpubContextMappings().size() > 0) {
			// Only the first mapping returned by the collection's iterator is exported. Which one
			// that is depends on the collection's iteration order.
			List<BpubMappingDetail> bpcm = new ArrayList <BpubMappingDetail>((syndTemp
					.getBpubContextMappings().iterator().next()).getBpubMappingDetails());

			for (BpubMappingDetail md : bpcm) {
				sb = new StringBuffer(syndTempDataString);
				sb.append(fieldSeparator);
				sb.append(format(md.getElementDisplayName())).append(fieldSeparator);
				sb.append(format(md.getDataRequiredInd())).append(fieldSeparator);
				// Convert the formula to display name
				String formula = convertFormulaToDisplayName(pubEngine, md.getElementFormula());
				sb.append(format(formula));
				sb.append(rowDelimeter);
				writeExportFile(sb.toString(), exportWriter);
				flushExportFile(exportWriter);
			}
		} else {
			// With no mappings, one row is still written: group and name followed by three empty
			// fields, giving the same five columns as the header.
			sb = new StringBuffer(syndTempDataString);
			sb.append(fieldSeparator);
			sb.append("");
			sb.append(fieldSeparator);
			sb.append("");
			sb.append(fieldSeparator);
			sb.append("");
			sb.append(rowDelimeter);
			writeExportFile(sb.toString(), exportWriter);
			flushExportFile(exportWriter);
		}
	}

	private void doExportSyndicationTemplateMappingsToXmlFile(PrintWriter exportWriter,
			BpubContext syndTemp, CatalogPublishEngine pubEngine) throws Exception {
		StringBuffer sb = new StringBuffer();
		String currentTime;
		// The creation time is taken in GMT and formatted as MM/dd/yyyy HH:mm:ss, whatever the
		// server's time zone.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
		currentTime = StringUtils.formatDate(calendar.getTime(), "MM/dd/yyyy HH:mm:ss");
		// The declaration says UTF-8, matching the encoding createExportWriter uses. The whole
		// document is built in memory and written in a single call.
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(CRLF);
		sb.append("<!--").append(env.getMessageByLocale("product.version", bsession)).append("-->")
				.append(CRLF);
		sb.append("<syndicationTemplateMappings>").append(CRLF);
		sb.append("<header>").append(CRLF);
		sb.append(XMLUtils.formatElement("creationDateTime", currentTime));
		sb.append("</header>").append(CRLF);
		sb.append(XMLUtils.formatElement("syndicationTemplateMappingsGroupName",
				syndTemp.getBpubContextGroup().getName()));
		sb.append(XMLUtils.formatElement("name", syndTemp.getName()));
		sb.append("<syndicationTemplateMappingList>").append(CRLF);
		if (syndTemp.getBpubContextMappings() != null
				&& syndTemp.getBpubContextMappings().size() > 0) {
			List<BpubMappingDetail> bpcm = new ArrayList <BpubMappingDetail>((syndTemp
					.getBpubContextMappings().iterator().next()).getBpubMappingDetails());

			for (BpubMappingDetail md : bpcm) {
				sb.append("<BpubMappingDetail>").append(CRLF);
				sb.append(XMLUtils.formatElement("elementDisplayName",
						md.getElementDisplayName()));
				sb.append(XMLUtils.formatElement("dataRequiredInd", md.getDataRequiredInd()));
				// Convert the formula to display name
				String formula = convertFormulaToDisplayName(pubEngine, md.getElementFormula());
				sb.append(XMLUtils.formatElement("elementFormula", formula));
				sb.append("</BpubMappingDetail>").append(CRLF);
			}
		}
		sb.append("</syndicationTemplateMappingList>").append(CRLF);
		sb.append("</syndicationTemplateMappings>");
		writeExportFile(sb.toString(), exportWriter);
		flushExportFile(exportWriter);
	}

	/**
	 * Static, so the session comes in as a parameter, which hides the instance field bsession.
	 */
	private static void doExportSyndicationTemplateMappingsToExcelFile(
			WritableWorkbook exportExcelFileWriter, BpubContext syndTemp,
			CatalogPublishEngine pubEngine, Bsession bsession) throws Exception {
		// Sheet 0 is the one created by createExcelExportWriter or
		// createExcelExportWritertoStream. Header cells go in row 0, and data rows start at row 1.
		WritableSheet sheet = exportExcelFileWriter.getSheet(0);
		int row = 0;
		int col = 0;
		WritableFont arial10ptBold = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
		WritableCellFormat arial10BoldFormat = new WritableCellFormat(arial10ptBold);
		sheet.addCell(new Label(col++, row, format(env.getMessageByLocale(
				"syndtemp.export.file.column.header.syndTempMappingsGroupName", bsession, "name")),
				arial10BoldFormat));
		sheet.addCell(new Label(col++, row, format(env.getMessageByLocale(
				"syndtemp.export.file.column.header.syndTempMappingsName", bsession, "name")),
				arial10BoldFormat));
		sheet.addCell(new Label(col++, row, format(env.getMessageByLocale(
				"syndtemp.export.file.column.header.syndTempMappingsDisplayName", bsession,
				"elementDisplayName")), arial10BoldFormat));
		sheet.addCell(new Label(col++, row, format(env.getMessageByLocale(
				"syndtemp.export.file.column.header.syndTempMappingsReqInd", bsession,
				"dataRequiredInd")), arial10BoldFormat));
		sheet.addCell(new Label(col++, row, format(env.getMessageByLocale(
				"syndtemp.export.file.column.header.syndTempMappingsMapping", bsession,
				"elementFormula")), arial10BoldFormat));

		if (syndTemp.getBpubContextMappings() != null
				&& syndTemp.getBpubContextMappings().size() > 0) {
			List<BpubMappingDetail> bpcm = new ArrayList <BpubMappingDetail>((syndTemp
					.getBpubContextMappings().iterator().next()).getBpubMappingDetails());

			for (BpubMappingDetail md : bpcm) {
				row++;
				col = 0;
				// Write the content
				sheet.addCell(new Label(col++, row, formatExcel(syndTemp.getBpubContextGroup()
						.getName())));
				sheet.addCell(new Label(col++, row, formatExcel(syndTemp.getName())));
				sheet.addCell(new Label(col++, row, formatExcel(md.getElementDisplayName())));
				sheet.addCell(new Label(col++, row, formatExcel(md.getDataRequiredInd())));
				// Convert the formula to display name
				String formula = convertFormulaToDisplayName(pubEngine, md.getElementFormula());
				sheet.addCell(new Label(col++, row, formatExcel(formula)));
			}
		} else {// If not mappings, just write the group name and publishing context name.
			// This is the same five-column placeholder row as in the CSV export, so a template
			// without mappings still appears in the sheet.
			row++;
			col = 0;
			sheet.addCell(new Label(col++, row, formatExcel(syndTemp.getBpubContextGroup().getName())));
			sheet.addCell(new Label(col++, row, formatExcel(syndTemp.getName())));
			sheet.addCell(new Label(col++, row, formatExcel("")));
			sheet.addCell(new Label(col++, row, formatExcel("")));
			sheet.addCell(new Label(col++, row, formatExcel("")));
		}
	}

	/**
	 * An Excel workbook -- used for Excel export of the publishing context (syndication template ).
	 * 
	 * @return A WritableWorkbook writable object.
	 */
	protected WritableWorkbook createExcelExportWriter(String exportDir, String exportFileName1,
			String exportFileType) throws CatalogException {
		logger.log(Level.INFO, "Enter");
		WritableWorkbook excelExportWriter = null;
		String fileName = exportFileName1;
		// An extension is added only when the name has no dot anywhere. For example, "report.v1"
		// stays "report.v1" with no ".xls", whereas the CSV/XML writer would turn it into
		// "report.v1.csv".
		if (fileName != null && fileName.indexOf(".") == -1) {
			fileName = fileName + "." + exportFileType;
		}
		String exportDirPath = FileUtility.getValidPathString(exportDir);
		String exportFileFullPath = exportDirPath + fileName;
		logger.log(Level.INFO, "exportFileFullPath path:" + exportFileFullPath);
		try {
			// The check runs before the workbook is created, so no file is opened outside the
			// export directory. Its IOException is wrapped below like any other.
			if (!isInsideDirectory(exportDirPath, exportFileFullPath)) {
				throw new IOException("Export file is outside the export directory: "
						+ exportFileFullPath);
			}
			WorkbookSettings ws = new WorkbookSettings();
			ws.setLocale(new Locale("en", "EN"));
			// Makes jxl keep workbook data in a temporary file during writing instead of holding
			// it all in memory.
			ws.setUseTemporaryFileDuringWrite(true);
			excelExportWriter = Workbook.createWorkbook(new File(exportFileFullPath), ws);
			// Jxl sheet indexes start from zero.
			excelExportWriter.createSheet("Sheet1", 0);
		} catch (IOException ioe) {
			Object vargs[] = { exportFileFullPath };
			throw new CatalogException("catalog.export", "catalog.error.initializingExportFile",
					vargs, ioe, bsession);

		}
		logger.log(Level.INFO, "Exit");
		return excelExportWriter;
	}

	/**
	 * An Excel workbook -- used for Excel export of the publishing context (syndication template ).
	 * 
	 * @return A WritableWorkbook writable object.
	 */
	protected WritableWorkbook createExcelExportWritertoStream(
			ByteArrayOutputStream byteArrayOutputStream) throws CatalogException {
		logger.log(Level.INFO, "Enter");
		WritableWorkbook excelExportWriter = null;
		try {
			WorkbookSettings ws = new WorkbookSettings();
			ws.setLocale(new Locale("en", "EN"));
			ws.setUseTemporaryFileDuringWrite(true);
			excelExportWriter = Workbook.createWorkbook(byteArrayOutputStream, ws);
			excelExportWriter.createSheet("Sheet1", 0);
		} catch (IOException ioe) {
		}
		logger.log(Level.INFO, "Exit");
		return excelExportWriter;
	}

	/**
	 * A writer used to export the publishing context (syndication template) info to a file.
	 * 
	 * @return A PrintWriter to a file that will be used for export.
	 */
	private PrintWriter createExportWriter(String exportDir, String exportFileName1,
			String exportFileType) throws CatalogException {
		PrintWriter exportFileWriter1 = null;
		String fileName = exportFileName1;
		// The type is appended unless the name already ends with it, so "items" becomes
		// "items.csv" and "items.csv" is left alone. The match is case sensitive, so "items.CSV"
		// becomes "items.CSV.csv".
		if (fileName != null && !fileName.endsWith("." + exportFileType)) {
			fileName = fileName + "." + exportFileType;
		}
		String exportDirPath = FileUtility.getValidPathString(exportDir);
		String exportFileFullPath = exportDirPath + fileName;
		logger.log(Level.INFO, "exportFileFullPath path:" + exportFileFullPath);

		try {
			if (!isInsideDirectory(exportDirPath, exportFileFullPath)) {
				throw new IOException("Export file is outside the export directory: "
						+ exportFileFullPath);
			}
			FileOutputStream out = new FileOutputStream(exportFileFullPath);
			// Export files are written in UTF-8.
			exportFileWriter1 =
					new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "utf-8")), true);
		} catch (Exception e) {
			Object vargs[] = { exportFileFullPath };
			throw new CatalogException("catalog.export",
					"pub.facade.error.exportStyleMap.exportWriterException", vargs, e, bsession);
		}
		logger.log(Level.INFO, "Exit");
		return exportFileWriter1;
	}

	/**
	 * Returns true only when the export directory is a strict ancestor of the file after both
	 * paths are made canonical. This resolves ".." segments and symbolic links before the
	 * comparison, so a name like "../x.csv" lands outside and fails. A file path equal to the
	 * directory itself also fails. A null directory is taken as "", which resolves to the working
	 * directory.
	 */
	private static boolean isInsideDirectory(String dirPath, String filePath) throws IOException {
		File base = new File(dirPath == null ? "" : dirPath).getCanonicalFile();
		File target = new File(filePath).getCanonicalFile();
		for (File parent = target.getParentFile(); parent != null; parent = parent.getParentFile()) {
			if (parent.equals(base)) {
				return true;
			}
		}
		return false;
	}

	private static HashMap<String, String> convertExportInfoFromXMLStringToHashMap(
			String exportInfoXmlString) {
		HashMap<String, String> exportInfoMap = new HashMap<String, String>();
		if (exportInfoXmlString == null || exportInfoXmlString.equals("")) {
			// If exportInfoXmlString (input parameter) is empty, just return the export info map.
			return exportInfoMap;
		}
		try {
			BmasterRepositoryItem item = new BmasterRepositoryItem();
			// Matches a value that is exactly Clear or clear inside one opening and one closing
			// bracket. The character classes also contain "|", so "{Clear]" and "|clear|" match
			// too. Matching values are stored as empty strings.
			String regExp = "^[\\{|\\[](Clear|clear)[\\}|\\]]$";
			item.setAttrData(exportInfoXmlString);
			ItemData itemData = new ItemData(item);
			Document currentDoc = itemData.getDoc();

			List<Content> currentChildren = currentDoc.getContent();

			// Only direct children of top-level elements become entries, keyed by element name. A
			// repeated name keeps the last value.
			for (Content currentElement : currentChildren) {
				if (currentElement instanceof Element) {
					Element elem = (Element) currentElement;
					List<Element> currentAttrs = elem.getChildren();


					for (Element attr : currentAttrs) {
						String value = attr.getValue();
						if (value != null && value.matches(regExp)) {
							value = "";
						}
						exportInfoMap.put(attr.getName(), value);
					}
				}
			}

		} catch (Exception ex) {
			logger.severe("EXCEPTION --- : " + ex.getMessage());
			logger.severe(ex);

		}
		return exportInfoMap;
	}

	/**
	 * Maps each item-state format attribute id to its name. A repeated id keeps the last name.
	 */
	private HashMap<Long, String> getItemStateIdToNameMap(Bsession curSession) {
		HashMap<Long, String> itemStateIdToNameMap = new HashMap<Long, String>();
		ArrayList<BformatAttr> itemStateFormatAttrList =
				RepositoryDataFacade.getInstance().getItemStateFormatAttrList(curSession);

		Iterator<BformatAttr> iterator = itemStateFormatAttrList.iterator();
		BformatAttr fmtAttr = null;

		while (iterator.hasNext()) {
			fmtAttr = iterator.next();
			itemStateIdToNameMap.put(fmtAttr.getFormatAttrId(), fmtAttr.getName());
		} // while (iterator.hasNext())

		return itemStateIdToNameMap;
	}

	public boolean exportPubContext(BpubContext pubContext, String exportInfoXmlString,
			Bsession bsession1) throws CatalogException {
		boolean result = true;
		if (pubContext == null) {

			logger.severe("no pub context provided.");
			Object[] vargs = {};
			throw new CatalogException("catalog.export", "catalog.error.export.pubContext.noPubContext",
					vargs, bsession1);
		}

		HashMap<String, String> exportInfoMap =
				convertExportInfoFromXMLStringToHashMap(exportInfoXmlString);
		// An empty or unparseable export description is rejected here, before any writer or file
		// is created.
		if (exportInfoMap == null || exportInfoMap.size() < 1) {

			logger.severe("No exportInfoXmlString provided.");
			Object[] vargs = {};
			throw new CatalogException("catalog.export",
					"catalog.error.export.pubContext.noExportInfoXmlString", vargs, bsession1);
		}

		try {

			String fileType = exportInfoMap.get(EPIMConstants.FILE_TYPES);
			String fileName = exportInfoMap.get(EPIMConstants.FILE_Name);


			// Stays null for context types that do not qualify below, and is then passed on as
			// null to the export methods. A null type code does qualify.
			CatalogPublishEngine pubEngine = null;

			// Only type codes 0 and 2 (or a group of type 2) get a publish engine.
			if (pubContext.getTypeCode() == null
					|| pubContext.getTypeCode().intValue() == 0
					|| pubContext.getTypeCode().intValue() == 2
					|| (pubContext.getBpubContextGroup() != null && pubContext
							.getBpubContextGroup().getGroupType() != null && pubContext
							.getBpubContextGroup().getGroupType().intValue() == 2)) {
				pubEngine = new CatalogPublishEngine(pubContext, bsession1);
			}

			HashMap<Long, String> itemStateIdToNameMap = getItemStateIdToNameMap(bsession1);

			PrintWriter exportWriter = null;
			// Any type other than CSV or XML, including unrecognised ones, takes the Excel branch.
			if (fileType.equalsIgnoreCase(EPIMConstants.FILE_TYPE_CSV)
					|| fileType.equalsIgnoreCase(EPIMConstants.FILE_TYPE_XML)) {
				exportWriter = createExportWriter(env.getConfig("export.output.path"), fileName, fileType);
				if (fileType.equalsIgnoreCase(EPIMConstants.FILE_TYPE_CSV)) {
					doExportPubContextToCsvFile(exportWriter, pubContext, pubEngine,
							itemStateIdToNameMap, bsession1);
					exportWriter.close();
				} else {
					doExportPubContextToXmlFile(exportWriter, pubContext, pubEngine,
							itemStateIdToNameMap, bsession1);
					exportWriter.close();
				}
			} else {
				WritableWorkbook curExportExcelFileWriter =
						createExcelExportWriter(env.getConfig("export.output.path"), fileName,
								fileType);
				doExportPubContextToExcelFile(curExportExcelFileWriter, pubContext, pubEngine,
						itemStateIdToNameMap, bsession1);
				// jxl writes the workbook contents only in write(), so close() must come after it
				// to finish the file.
				curExportExcelFileWriter.write();
				curExportExcelFileWriter.close();
			}
		} catch (Exception ex) {
			result = false;

			logger.severe(ex.getMessage());
			logger.severe(ex);
			Object[] args = { pubContext.getName(), ex.getMessage() };
			throw new CatalogException("catalog.export", "catalog.error.export.pubContext", args,
					bsession1);
		}
		return result;
	}

	/**
	 * Always produces an Excel workbook into the given stream. No export settings, file name or
	 * directory are read.
	 */
	public boolean exportPubContextToStream(ByteArrayOutputStream byteArrayOutputStream,
			BpubContext pubContext, Bsession bsession1) throws CatalogException {
		boolean result = true;
		if (pubContext == null) {

			logger.severe("no pub context provided.");
			Object[] vargs = {};
			throw new CatalogException("catalog.export", "catalog.error.export.pubContext.noPubContext",
					vargs, bsession1);
		}

		try {
			CatalogPublishEngine pubEngine = null;


			// Only type codes 0 and 2 (or a group of type 2) get a publish engine.
			if (pubContext.getTypeCode() == null
					|| pubContext.getTypeCode().intValue() == 0
					|| pubContext.getTypeCode().intValue() == 2
					|| (pubContext.getBpubContextGroup() != null && pubContext
							.getBpubContextGroup().getGroupType() != null && pubContext
							.getBpubContextGroup().getGroupType().intValue() == 2)) {
				pubEngine = new CatalogPublishEngine(pubContext, bsession1);
			}

			HashMap<Long, String> itemStateIdToNameMap = getItemStateIdToNameMap(bsession1);

			// export to stream
			WritableWorkbook curExportExcelFileWriter =
					createExcelExportWritertoStream(byteArrayOutputStream);
			doExportPubContextToExcelFile(curExportExcelFileWriter, pubContext, pubEngine,
					itemStateIdToNameMap, bsession1);
			curExportExcelFileWriter.write();
			curExportExcelFileWriter.close();
		} catch (Exception ex) {
			result = false;

			logger.severe(ex.getMessage());
			logger.severe(ex);
			Object[] args = { pubContext.getName(), ex.getMessage() };
			throw new CatalogException("catalog.export", "catalog.error.export.pubContext", args,
					bsession1);
		}
		return result;
	}

	/**
	 * Appends the nine XML attribute fields in the same order as the XML attribute section of the
	 * spreadsheet row. Every field, including the last, is followed by fieldSeparator, so the
	 * buffer ends with a separator. Unlike the spreadsheet version, a missing column position
	 * stays empty here and no counter is used.
	 */
	private static void doExportPubXmlAttrToCsvBuf(BpubXmlAttr curXmlAttr, HashMap<Long, String> itemStateIdToNameMap, StringBuffer pubCmXmlAttrBuf) {
		String val = "";
		// The profile is read through the format attribute, and its profile is assumed to be
		// present whenever the format attribute is.
		if (curXmlAttr.getBformatAttr() != null) {
			val = curXmlAttr.getBformatAttr().getBprofile().getName();
		}
		pubCmXmlAttrBuf.append(format(val)); pubCmXmlAttrBuf.append(CatalogExportEngine.fieldSeparator);

		val = "";
		// The format attribute name wins. The item state name is only looked up when there is no
		// format attribute, and an unknown state id gives an empty string.
		if (curXmlAttr.getBformatAttr() != null) {
			val = curXmlAttr.getBformatAttr().getName();
		}
		else if (curXmlAttr.getItemStateColumn() != null) {
    		val = itemStateIdToNameMap.get(curXmlAttr.getItemStateColumn());
    		if (val == null) {
				val = "";
    		}
	    }
		pubCmXmlAttrBuf.append(format(val)); pubCmXmlAttrBuf.append(CatalogExportEngine.fieldSeparator);
		
		val = "";
		if (curXmlAttr.getColumnPosition() != null) {
			val = curXmlAttr.getColumnPosition().toString();
		}
		pubCmXmlAttrBuf.append(format(val)); pubCmXmlAttrBuf.append(CatalogExportEngine.fieldSeparator);

		// A missing column type is exported as "0", not as an empty field.
		val = "0";
		if (curXmlAttr.getColumnType() != null) {
			val = curXmlAttr.getColumnType().toString();
		}
		pubCmXmlAttrBuf.append(format(val)); pubCmXmlAttrBuf.append(CatalogExportEngine.fieldSeparator);

		val = curXmlAttr.getColumnAlias();
		if (val == null) {
			val = "";
		}
		pubCmXmlAttrBuf.append(format(val)); pubCmXmlAttrBuf.append(CatalogExportEngine.fieldSeparator);

		val = curXmlAttr.getImageContextName();
		if (val == null) {
			val = "";
		}
		pubCmXmlAttrBuf.append(format(val)); pubCmXmlAttrBuf.append(CatalogExportEngine.fieldSeparator);

		val = "";
		if (curXmlAttr.getImageContextPriority() != null) {
			val = curXmlAttr.getImageContextPriority().toString();
		}
		pubCmXmlAttrBuf.append(format(val)); pubCmXmlAttrBuf.append(CatalogExportEngine.fieldSeparator);

		val = curXmlAttr.getImageTypeName();
		if (val == null) {
			val = "";
		}
		pubCmXmlAttrBuf.append(format(val)); pubCmXmlAttrBuf.append(CatalogExportEngine.fieldSeparator);

		val = "";
		if (curXmlAttr.getAttrTypeInd() != null) {
			val = curXmlAttr.getAttrTypeInd().toString();
		}
		pubCmXmlAttrBuf.append(format(val)); pubCmXmlAttrBuf.append(CatalogExportEngine.fieldSeparator);
	}

	/**
	 * Writes one spreadsheet row section by section and returns the next free column. Each section
	 * always writes a fixed number of cells, real or blank, so columns line up across rows: 16 for
	 * the publishing context, 10 for map repos, 10 for relationship repos, 9 for XML attributes, 4
	 * for mapping and 8 for mapping detail. Starting at column 0, a complete row returns 57.
	 */
	private int doExportPubContextDetailInfoToXls(BpubContext pubContext, BpubContextMapRep pubContextMapRep,
			BpubCmRepLinkrel pubCmRepLinkrel, BpubXmlAttr pubXmlAttr, BpubContextMapping pubContextMapping, BpubMappingDetail pubMappingDetail,
			CatalogPublishEngine pubEngine, int startCol, int row, WritableSheet sheet, HashMap<Long, String> itemStateIdToNameMap,
			AtomicInteger columnPosIndex)
			throws Exception {
		
        String val;
        int col = startCol;
		try {
	        // write all info into the Excel sheet
			// PUBLISHING CONTEXT
			sheet.addCell(new Label(col++, row, formatExcel(pubContext.getBpubContextGroup().getName()))); // context group
			sheet.addCell(new Label(col++, row, formatExcel(pubContext.getName()))); // name
			sheet.addCell(new Label(col++, row, formatExcel(pubContext.getDescription()))); // description
			
			val = "";
			if (pubContext.getBformatAttr() != null) {
				val = pubContext.getBformatAttr().getName();
			}
			sheet.addCell(new Label(col++, row, formatExcel(val))); // file name
			
			val = "";
			if (pubContext.getBcodeSetByTaxonomyCodeSetId() != null) {
				val = pubContext.getBcodeSetByTaxonomyCodeSetId().getName();
			}
			sheet.addCell(new Label(col++, row, formatExcel(val))); // taxonomy code set
			
			val = "";
			if (pubContext.getBcodeSetByExtendedCodeSetId() != null) {
				val = pubContext.getBcodeSetByExtendedCodeSetId().getName();
			}
			sheet.addCell(new Label(col++, row, formatExcel(val))); // extended code set
			
			val = "";
			if (pubContext.getBmasterRepository() != null) {
				val = pubContext.getBmasterRepository().getName();
			}
			sheet.addCell(new Label(col++, row, formatExcel(val))); // taxonomy repository
			
			val = "";
			if (pubContext.getCustomCalloutClass() != null) {
				val = pubContext.getCustomCalloutClass();
			}
			sheet.addCell(new Label(col++, row, formatExcel(val))); // callout name
			
			val = "";
			// Callout properties are exported only when the callout class name contains
			// AMQPPublishRPCClientCallout and the JSON string is non-empty. For any other callout
			// this cell is blank.
			if (pubContext.getCustomCalloutConfigJsonStr() != null
					&& !pubContext.getCustomCalloutConfigJsonStr().equals("")
					&& pubContext.getCustomCalloutClass() != null
					&& pubContext.getCustomCalloutClass().indexOf("AMQPPublishRPCClientCallout") != -1)
			{
				val = pubContext.getCustomCalloutConfigJsonStr();
			}
			sheet.addCell(new Label(col++, row, formatExcel(val))); // callout properties
			
			// A missing type code is exported as "0". The other missing indicators in this section
			// export as empty.
			val = String.valueOf(0);
			if (pubContext.getTypeCode() != null) {
				val = pubContext.getTypeCode().toString();
			}
			sheet.addCell(new Label(col++, row, formatExcel(val))); // type ind
			
			val = "";
			if (pubContext.getTaxonomyLocationInd() != null) {
				val = pubContext.getTaxonomyLocationInd().toString();
			}
			sheet.addCell(new Label(col++, row, formatExcel(val))); // taxonomy location ind
			
			val = "";
			if (pubContext.getAliasFormatInd() != null) {
				val = pubContext.getAliasFormatInd().toString();
			}
			// Alias format indicator.
			sheet.addCell(new Label(col++, row, formatExcel(val)));
			
			val = "";
			if (pubContext.getDelimiter() != null) {
				val = pubContext.getDelimiter();
			}
			// Delimiter.
			sheet.addCell(new Label(col++, row, formatExcel(val)));
			
			val = "";
			if (pubContext.getQualifier() != null) {
				val = pubContext.getQualifier();
			}
			// Qualifier.
			sheet.addCell(new Label(col++, row, formatExcel(val)));
			
			val = "";
			if (pubContext.getValidationLevelInd() != null) {
				val = pubContext.getValidationLevelInd().toString();
			}
			// Validation level indicator.
			sheet.addCell(new Label(col++, row, formatExcel(val)));
			
			val = "";
			if (pubContext.getBstyleMap() != null) {
				val = pubContext.getBstyleMap().getName();
			}
			// Style map.
			sheet.addCell(new Label(col++, row, formatExcel(val)));

			// CONTEXT MAP REPOS
			if (pubContextMapRep == null) {
				sheet.addCell(new Label(col++, row, formatExcel(""))); // repository
				sheet.addCell(new Label(col++, row, formatExcel(""))); // relationship
				sheet.addCell(new Label(col++, row, formatExcel(""))); // file name
				sheet.addCell(new Label(col++, row, formatExcel(""))); // image max count
				sheet.addCell(new Label(col++, row, formatExcel(""))); // short name
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
			}
			else {
				val = "";
				if (pubContextMapRep.getBmasterRepository() != null) {
					val = pubContextMapRep.getBmasterRepository().getName();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // taxonomy repository
				
				val = "";
				if (pubContextMapRep.getBlinkRelationship() != null) {
					val = pubContextMapRep.getBlinkRelationship().getName();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // taxonomy repository context rel
				
				val = "";
				if (pubContextMapRep.getBformatAttr() != null) {
					val = pubContextMapRep.getBformatAttr().getName();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // taxonomy repository context attr
				
				val = "";
				if (pubContextMapRep.getImageMaxCount() != null) {
					val = pubContextMapRep.getImageMaxCount().toString();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // taxonomy repository context max count
				
				val = "";
				if (pubContextMapRep.getShortName() != null) {
					val = pubContextMapRep.getShortName();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // taxonomy repository context short name
				
				val = "";
				if (pubContextMapRep.getDynAssocId() != null) {
					// A failed lookup of the dynamic association is logged and leaves the cell
					// blank, so the row keeps its column count. The lookup uses this instance's
					// bsession.
					try {
						BdynAssoc dynAssoc = ProfileFacade.getInstance().getDynAssocLite(pubContextMapRep.getDynAssocId(), bsession);
						if (dynAssoc != null) {
							val = dynAssoc.getName();
					    }
			        }
			        catch (Exception ex) {
			        	logger.severe(ex);
			        }
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // dynamic association
				
				val = "";
				if (pubContextMapRep.getSplitFileInd() != null) {
					val = pubContextMapRep.getSplitFileInd().toString();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // split file
				
				val = "";
				if (pubContextMapRep.getUuid() != null) {
					val = pubContextMapRep.getUuid();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // uuid
				
				val = "";
				if (pubContextMapRep.getDynControlAttrList() != null) {
					val = pubContextMapRep.getDynControlAttrList();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // dyn control attributes
				
				val = "";
				if (pubContextMapRep.getDynAttrCsDescInd() != null) {
					val = pubContextMapRep.getDynAttrCsDescInd().toString();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // Dyn Attr Code Set for Item Attributes
			}
			
			// relationship repositories per context
			if (pubCmRepLinkrel == null) {
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel("")));
			}
			else {
				val = "";
				if (pubCmRepLinkrel.getBlinkRelationship() != null) {
					val = pubCmRepLinkrel.getBlinkRelationship().getName();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // relationship
				sheet.addCell(new Label(col++, row, formatExcel(pubCmRepLinkrel.getTypeCode()))); // type ind
				sheet.addCell(new Label(col++, row, formatExcel(pubCmRepLinkrel.getShortName()))); // short name
				
				val = "";
				if (pubCmRepLinkrel.getBformatAttr() != null) {
					val = pubCmRepLinkrel.getBformatAttr().getName();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // attribute
				
				val = "";
				if (pubCmRepLinkrel.getImageMaxCount() != null) {
					val = pubCmRepLinkrel.getImageMaxCount().toString();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // max count
				
				val = "";
				if (pubCmRepLinkrel.getSplitFileInd() != null) {
					val = pubCmRepLinkrel.getSplitFileInd().toString();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // split file
				
				val = "";
				if (pubCmRepLinkrel.getDynAssocId() != null) {
					// A failed lookup here is handled the same way: it is logged and the cell is
					// left blank, so the column count is kept.
					try {
						BdynAssoc dynAssoc = ProfileFacade.getInstance().getDynAssocLite(pubCmRepLinkrel.getDynAssocId(), bsession);
						if (dynAssoc != null) {
							val = dynAssoc.getName();
					    }
			        }
			        catch (Exception ex) {
			        	logger.severe(ex);
			        }
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // dynamic association
				
				val = "";
				if (pubCmRepLinkrel.getUuid() != null) {
					val = pubCmRepLinkrel.getUuid();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // uuid
				
				val = "";
				if (pubCmRepLinkrel.getPrevUuid() != null) {
					val = pubCmRepLinkrel.getPrevUuid();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // previous uuid
				
				val = "";
				if (pubCmRepLinkrel.getDynControlAttrList() != null) {
					val = pubCmRepLinkrel.getDynControlAttrList();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // Dyn Control Rel-Attrs
				
			}
			
			// XML ATTRIBUTES
			if (pubXmlAttr == null) {
				sheet.addCell(new Label(col++, row, formatExcel(""))); // profile
				sheet.addCell(new Label(col++, row, formatExcel(""))); // attribute
				sheet.addCell(new Label(col++, row, formatExcel(""))); // position
				sheet.addCell(new Label(col++, row, formatExcel(""))); // column type
				sheet.addCell(new Label(col++, row, formatExcel("")));
				sheet.addCell(new Label(col++, row, formatExcel(""))); // image context name
				sheet.addCell(new Label(col++, row, formatExcel(""))); // image context priority
				sheet.addCell(new Label(col++, row, formatExcel(""))); // image type
				sheet.addCell(new Label(col++, row, formatExcel(""))); // attribute type ind
			}
			else {
				val = "";
				// The profile is taken from the format attribute's profile, which is assumed to be
				// present whenever the format attribute is.
				if (pubXmlAttr.getBformatAttr() != null) {
					val = pubXmlAttr.getBformatAttr().getBprofile().getName();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // profile
				
				val = "";
				// The format attribute name takes priority. The item state name is used only
				// without one, and an unknown state id leaves the cell empty.
				if (pubXmlAttr.getBformatAttr() != null) {
					val = pubXmlAttr.getBformatAttr().getName();
				}
				else if (pubXmlAttr.getItemStateColumn() != null) {
		    		val = itemStateIdToNameMap.get(pubXmlAttr.getItemStateColumn());
		    		if (val == null) {
			    		val = "";
		    		}
			    }
				sheet.addCell(new Label(col++, row, formatExcel(val))); // attribute
				
				val = "";
				if (pubXmlAttr.getColumnPosition() != null) {
					val = pubXmlAttr.getColumnPosition().toString();
				}
				else {
					// With no stored position, the next value of the shared counter is used
					// instead. Because the same AtomicInteger is passed for every row, generated
					// positions run on from one row to the next. For example, a counter starting
					// at 0 gives 1, then 2.
					val = String.valueOf(columnPosIndex.incrementAndGet());
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // position
				
				// A missing column type is exported as "0", the same default as the CSV export.
				val = "0";
				if (pubXmlAttr.getColumnType() != null) {
					val = pubXmlAttr.getColumnType().toString();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // column type
				
				val = pubXmlAttr.getColumnAlias();
				if (val == null) {
					val = "";
				}
				sheet.addCell(new Label(col++, row, formatExcel(val)));
				
				val = pubXmlAttr.getImageContextName();
				if (val == null) {
					val = "";
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // image context name
				
				val = "";
				if (pubXmlAttr.getImageContextPriority() != null) {
					val = pubXmlAttr.getImageContextPriority().toString();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // image context priority
				
				val = pubXmlAttr.getImageTypeName();
				if (val == null) {
					val = "";
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // image type
				
				val = "";
				if (pubXmlAttr.getAttrTypeInd() != null) {
					val = pubXmlAttr.getAttrTypeInd().toString();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // attribute type ind
			}
			
			// MAPPING
			if (pubContextMapping == null) {
				sheet.addCell(new Label(col++, row, formatExcel(""))); // node name (from tax code set)
				sheet.addCell(new Label(col++, row, formatExcel(""))); // default root
				sheet.addCell(new Label(col++, row, formatExcel(""))); // style
				sheet.addCell(new Label(col++, row, formatExcel(""))); // extended node value
			}
			else {
				sheet.addCell(new Label(col++, row, formatExcel(pubContextMapping.getCodeSetNodeValue()))); // node name (from tax code set)
				
				// Only a stored value of exactly 1 exports as "1". Null and every other value
				// export as "0".
				if (pubContextMapping.getDefaultRootInd() != null && pubContextMapping.getDefaultRootInd().longValue() == 1L) {// default root
					sheet.addCell(new Label(col++, row, formatExcel("1")));
				}
				else {
					sheet.addCell(new Label(col++, row, formatExcel("0")));
				}
				
				val = "";
				if (pubContextMapping.getBstyleMap() != null) {
					val = pubContextMapping.getBstyleMap().getName();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // style
				
				val = "";
				if (pubContextMapping.getExtendedNodeValue() != null) {
					val = pubContextMapping.getExtendedNodeValue();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // extended node value
				
			}
			
			// MAPPING DETAIL
			if (pubMappingDetail == null) {
				sheet.addCell(new Label(col++, row, formatExcel(""))); // attribute
				sheet.addCell(new Label(col++, row, formatExcel(""))); // display name
				sheet.addCell(new Label(col++, row, formatExcel(""))); // formula
				sheet.addCell(new Label(col++, row, formatExcel(""))); // sqlFormula
				sheet.addCell(new Label(col++, row, formatExcel(""))); // formula Ind
				sheet.addCell(new Label(col++, row, formatExcel(""))); // required ind
				sheet.addCell(new Label(col++, row, formatExcel(""))); // seq num
				sheet.addCell(new Label(col++, row, formatExcel(""))); // icon priority list
			}
			else {
				val = "";
				if (pubMappingDetail.getBdesignElement() != null) {
					val = pubMappingDetail.getBdesignElement().getElementName();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // attribute
				
				sheet.addCell(new Label(col++, row, formatExcel(pubMappingDetail.getElementDisplayName()))); // display name
				
				// The formula cell holds the result of convertFormulaToDisplayName, while the SQL
				// formula next to it is written as stored.
				String formula = convertFormulaToDisplayName(pubEngine, pubMappingDetail.getElementFormula());
				sheet.addCell(new Label(col++, row, formatExcel(formula))); // formula
				sheet.addCell(new Label(col++, row, formatExcel(pubMappingDetail.getSqlFormula()))); // sqlFormula
				sheet.addCell(new Label(col++, row, formatExcel(pubMappingDetail.getFormulaInd()))); // formula Ind
				
				// A missing required indicator is exported as "0".
				val = "0";
				if (pubMappingDetail.getDataRequiredInd() != null) {
					val = pubMappingDetail.getDataRequiredInd().toString();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // required ind
				
				val = "";
				if (pubMappingDetail.getSeqNum() != null) {
					val = pubMappingDetail.getSeqNum().toString();
				}
				sheet.addCell(new Label(col++, row, formatExcel(val))); // seq num

				sheet.addCell(new Label(col++, row, formatExcel(pubMappingDetail.getIconPriorityList()))); // icon priority list
			}
		}
		catch (Exception ex) {
			logger.severe(ex);
		}
		return col;
	}

	/**
	 * Writes a header row, then one row per combination of this context with each of its
	 * repositories, links and xml attrs, then one row per mapping detail. Each row is written as
	 * soon as it is built. A null context group, or a null master repository on any map rep,
	 * throws a NullPointerException. Failures in lookups are logged or printed and the export
	 * continues.
	 */
	private void doExportPubContextToCsvFile(PrintWriter exportWriter, BpubContext pubContext, CatalogPublishEngine pubEngine, HashMap<Long, String> itemStateIdToNameMap, Bsession session)
		throws Exception {
		long startTime = System.currentTimeMillis();
		StringBuffer sb = new StringBuffer();
		// The header has 53 columns in six groups: context 13, root repository 9, link 10, xml
		// attr 9, mapping 4 and detail 8. Every data row writer below must append its fields in
		// this order.
		sb.append(CatalogExportEngine.format("pubContextGroupName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("name"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("description"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("taxonomyFmtAttrName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("taxonomyCodeSetName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("extendedCodeSetName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("iconRepositoryName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("customCalloutClass"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("pubTypeCode"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("taxonomyLocationInd"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("aliasFormatInd"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("validationLevelInd"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("previewStyleMapName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("rootRepoName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("rootRepoTexonomyLinkName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("rootRepoImageFmtAttrName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("rootRepoImageMaxCount"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("rootRepoShortName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("rootRepoDynAssocName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("rootRepoSplitFileInd"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("rootRepoUuid"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("rootRepoDynControlAttrList"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("repoDataLinkName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("typeCode"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("shortName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("imageFmtAttrName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("imageMaxCount"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("splitFileInd"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("dynAssocName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("uuid"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("prevUuid"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("dynControlAttrList"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("xmlAttrProfileName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("xmlAttrFmtAttrName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("xmlAttrColumnPosition"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("xmlAttrColumnType"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("xmlAttrColumnAlias"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("xmlAttrImageContextName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("xmlAttrImageContextPriority"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("xmlAttrImageTypeName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("xmlAttrAttrTypeInd"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("codeSetNodeValue"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("defaultRootInd"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("styleMapName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("extendedNodeValue"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("elementName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("elementDisplayName"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("elementFormula"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("sqlFormula"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("formulaInd"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("dataRequiredInd"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("seqNum"));
		sb.append(fieldSeparator);
		sb.append(CatalogExportEngine.format("iconPriorityList"));
		// The last column has no trailing separator, only the row delimiter.
		sb.append(rowDelimeter);
		writeExportFile(sb.toString(), exportWriter);
		flushExportFile(exportWriter);

		// The 13 context fields each end with a separator, so this buffer can be put in front of
		// every data row unchanged.
		StringBuffer pubContextBuf = new StringBuffer();
		StringBuffer pubContextMapRepBuf = null;
		StringBuffer pubCmRepLinkrelBuf = null;
		StringBuffer pubCmXmlAttrBuf=null;
		StringBuffer pubContextMappingBuf = null;
		StringBuffer pubMappingDetailBuf = null;
		// 28 blank fields (9 repository, 10 link and 9 xml attr) fill the gap in rows that come
		// from mappings.
		StringBuffer pubContextMapRepNoValBuf = new StringBuffer();
		for (int i = 0; i < 28; i++) {
			pubContextMapRepNoValBuf.append("");
			pubContextMapRepNoValBuf.append(fieldSeparator);
		}
		// Ten blank fields, one for each link column, for rows that have no link.
		StringBuffer pubCmRepLinkrelEmptyBuf = new StringBuffer();
		for (int i = 0; i < 10; i++) {
			pubCmRepLinkrelEmptyBuf.append("");
			pubCmRepLinkrelEmptyBuf.append(fieldSeparator);
		}
		
		// Nine blank fields, one for each xml attr column, for rows that have no xml attr.
		StringBuffer pubCmRepXmlAttrEmptyBuf = new StringBuffer();
		for (int i = 0; i < 9; i++) {
			pubCmRepXmlAttrEmptyBuf.append("");
			pubCmRepXmlAttrEmptyBuf.append(fieldSeparator);
		}

		// Twelve blank fields for the 4 mapping and 8 detail columns, used in rows that come from
		// repositories.
		StringBuffer pubContextMappingNoValBuf = new StringBuffer();
		for (int i = 0; i < 12; i++) {
			pubContextMappingNoValBuf.append("");
			pubContextMappingNoValBuf.append(fieldSeparator);
		}

		// The context must have a group; it is read here with no null check.
		pubContextBuf.append(CatalogExportEngine.format(pubContext.getBpubContextGroup().getName()));
		pubContextBuf.append(fieldSeparator);
		pubContextBuf.append(CatalogExportEngine.format(pubContext.getName()));
		pubContextBuf.append(fieldSeparator);
		pubContextBuf.append(CatalogExportEngine.format(pubContext.getDescription()));
		pubContextBuf.append(fieldSeparator);
		BformatAttr taxonomyFmtAttr = pubContext.getBformatAttr();
		String taxonomyFmtAttrName = "";
		if (taxonomyFmtAttr != null) {
			taxonomyFmtAttrName = taxonomyFmtAttr.getName();
		}
		pubContextBuf.append(CatalogExportEngine.format(taxonomyFmtAttrName));
		pubContextBuf.append(fieldSeparator);
		BcodeSet taxonomyCodeSet = pubContext.getBcodeSetByTaxonomyCodeSetId();
		String taxonomyCodeSetName = "";
		if (taxonomyCodeSet != null) {
			taxonomyCodeSetName = taxonomyCodeSet.getName();
		}
		pubContextBuf.append(CatalogExportEngine.format(taxonomyCodeSetName));
		pubContextBuf.append(fieldSeparator);
		BcodeSet extendedCodeSet = pubContext.getBcodeSetByExtendedCodeSetId();
		String extendedCodeSetName = "";
		if (extendedCodeSet != null) {
			extendedCodeSetName = extendedCodeSet.getName();
		}
		pubContextBuf.append(CatalogExportEngine.format(extendedCodeSetName));
		pubContextBuf.append(fieldSeparator);
		String iconRepoName = "";
		if (pubContext.getBmasterRepository() != null) {
			iconRepoName = pubContext.getBmasterRepository().getName();
		}
		pubContextBuf.append(CatalogExportEngine.format(iconRepoName));
		pubContextBuf.append(fieldSeparator);
		String customCalloutClass = "";
		if (pubContext.getCustomCalloutClass() != null) {
			customCalloutClass = pubContext.getCustomCalloutClass();
		}
		pubContextBuf.append(CatalogExportEngine.format(customCalloutClass));
		pubContextBuf.append(fieldSeparator);
		// A null type code is exported as "0", not as an empty field like the other optional
		// values.
		String typeCode = String.valueOf(0);
		if (pubContext.getTypeCode() != null) {
			typeCode = pubContext.getTypeCode().toString();
		}
		pubContextBuf.append(CatalogExportEngine.format(typeCode));
		pubContextBuf.append(fieldSeparator);
		String taxonomyLocationInd = "";
		if (pubContext.getTaxonomyLocationInd() != null) {
			taxonomyLocationInd = pubContext.getTaxonomyLocationInd().toString();
		}
		pubContextBuf.append(CatalogExportEngine.format(taxonomyLocationInd));
		pubContextBuf.append(fieldSeparator);
		String aliasFormatIndStr = "";
		if (pubContext.getAliasFormatInd() != null) {
			aliasFormatIndStr = pubContext.getAliasFormatInd().toString();
		}
		pubContextBuf.append(CatalogExportEngine.format(aliasFormatIndStr));
		pubContextBuf.append(fieldSeparator);
		String validationLevelInd = "";
		if (pubContext.getValidationLevelInd() != null) {
			validationLevelInd = pubContext.getValidationLevelInd().toString();
		}
		pubContextBuf.append(CatalogExportEngine.format(validationLevelInd));
		pubContextBuf.append(fieldSeparator);
		String previewStyleMapName = "";
		if (pubContext.getBstyleMap() != null) {
			previewStyleMapName = pubContext.getBstyleMap().getName();
		}
		pubContextBuf.append(CatalogExportEngine.format(previewStyleMapName));
		pubContextBuf.append(fieldSeparator);

		// export pubContextMapReps
		boolean hasMapRepInfoFlag = true;
		// The flag turns false only when the context has no map reps. It decides whether the
		// fallback row at the end is needed.
		if (pubContext.getBpubContextMapReps() != null && pubContext.getBpubContextMapReps().size() > 0) {
			
			Iterator<BpubContextMapRep>iterator=pubContext.getBpubContextMapReps().iterator();
			BpubContextMapRep pubContextMapRep=null;
			BlinkRelationship linkRelationship=null;
			BpubCmRepLinkrel pubCmRepLinkrel=null;
			String linkName="";
			String imageFmtAttrName="";
			String imageMaxCountStr="";
			String repShortName="";
			String repDynAsscoName="";
			String repSplitFileIndStr="";
			String linkDynAsscoName="";
			String linkSplitFileIndStr="";
			BformatAttr fmtAttr=null;
			String uuid=null;
			String dynCtrlAttrList=null;
			String prevUuid=null;
			
			// These working variables are declared outside the loop, so each one is reset before
			// it is filled. Without the reset, a null value would carry over the previous map
			// rep's value.
			while (iterator.hasNext()) {
				pubContextMapRepBuf = new StringBuffer();
				pubContextMapRep = iterator.next();
				// Every map rep must have a master repository, or a NullPointerException ends the
				// export.
				pubContextMapRepBuf.append(CatalogExportEngine.format(pubContextMapRep.getBmasterRepository().getName()));
				pubContextMapRepBuf.append(fieldSeparator);
				linkRelationship = pubContextMapRep.getBlinkRelationship();
				linkName = "";
				if (linkRelationship != null) {
					linkName = linkRelationship.getName();
				}
				pubContextMapRepBuf.append(CatalogExportEngine.format(linkName));
				pubContextMapRepBuf.append(fieldSeparator);
				imageFmtAttrName = "";
				fmtAttr = pubContextMapRep.getBformatAttr();
				if (fmtAttr != null) {
					imageFmtAttrName = fmtAttr.getName();
				}
				pubContextMapRepBuf.append(CatalogExportEngine.format(imageFmtAttrName));
				pubContextMapRepBuf.append(fieldSeparator);
				imageMaxCountStr = "";
				if (pubContextMapRep.getImageMaxCount() != null) {
					imageMaxCountStr = pubContextMapRep.getImageMaxCount().toString();
				}
				pubContextMapRepBuf.append(CatalogExportEngine.format(imageMaxCountStr));
				pubContextMapRepBuf.append(fieldSeparator);
				repShortName = "";
				if (pubContextMapRep.getShortName() != null) {
					repShortName = pubContextMapRep.getShortName();
				}
				pubContextMapRepBuf.append(CatalogExportEngine.format(repShortName));
				pubContextMapRepBuf.append(fieldSeparator);
				repDynAsscoName = "";
				if (pubContextMapRep.getDynAssocId() != null) {
					// A failed dyn assoc lookup is logged and leaves the column empty, so one bad
					// id does not stop the export.
					try {
						BdynAssoc dynAssoc= ProfileFacade.getInstance().getDynAssocLite(pubContextMapRep.getDynAssocId(), session);
						if (dynAssoc != null) {
							repDynAsscoName = dynAssoc.getName();
						}
					} catch (Exception ex) {
						logger.severe(ex);
					}
				}
				pubContextMapRepBuf.append(CatalogExportEngine.format(repDynAsscoName));
				pubContextMapRepBuf.append(fieldSeparator);
				repSplitFileIndStr = "";
				if (pubContextMapRep.getSplitFileInd() != null) {
					repSplitFileIndStr = pubContextMapRep.getSplitFileInd().toString();
				}
				pubContextMapRepBuf.append(CatalogExportEngine.format(repSplitFileIndStr));
				pubContextMapRepBuf.append(fieldSeparator);
				uuid = "";
				if (pubContextMapRep.getUuid() != null) {
					uuid = pubContextMapRep.getUuid();
				}
				pubContextMapRepBuf.append(CatalogExportEngine.format(uuid));
				pubContextMapRepBuf.append(fieldSeparator);
				dynCtrlAttrList = "";
				if (pubContextMapRep.getDynControlAttrList() != null) {
					dynCtrlAttrList = pubContextMapRep.getDynControlAttrList();
				}
				pubContextMapRepBuf.append(CatalogExportEngine.format(dynCtrlAttrList));
				pubContextMapRepBuf.append(fieldSeparator);
				
				
				pubCmXmlAttrBuf = new StringBuffer();
				Set<BpubXmlAttr>pubXmlAttrSet=pubContextMapRep.getBpubXmlAttrs();
				Iterator<BpubXmlAttr>xmlAttrSetIterator=null;
				BpubXmlAttr curXmlAttr=null;
				// collect the xml attrs that belong to no center link into rootRepoXmlAttrList
				ArrayList<BpubXmlAttr>rootRepoXmlAttrList=new ArrayList<BpubXmlAttr>();
				// A null or empty xml attr set leaves rootRepoXmlAttrList empty, which leads to
				// the single blank-xml row below.
				if(pubXmlAttrSet!=null&&pubXmlAttrSet.size()>0){
					xmlAttrSetIterator=pubXmlAttrSet.iterator();
					curXmlAttr=null;
					while (xmlAttrSetIterator.hasNext()) {
						curXmlAttr = xmlAttrSetIterator.next();
						if (curXmlAttr.getBpubCmRepLinkrel() == null) {
							rootRepoXmlAttrList.add(curXmlAttr);
						}
					}
				}
				
				// Writes one row per root xml attr. If there are none, one row with blank xml attr
				// fields still records the repository. The link columns stay blank in both cases.
				if(rootRepoXmlAttrList.size()>0){
					xmlAttrSetIterator=rootRepoXmlAttrList.iterator();
					while (xmlAttrSetIterator.hasNext()) {
						pubCmXmlAttrBuf = new StringBuffer();
						curXmlAttr = xmlAttrSetIterator.next();
						doExportPubXmlAttrToCsvBuf(curXmlAttr, itemStateIdToNameMap, pubCmXmlAttrBuf);
						sb = new StringBuffer();
						sb.append(pubContextBuf.toString());
						sb.append(pubContextMapRepBuf.toString());
						sb.append(pubCmRepLinkrelEmptyBuf.toString());
						sb.append(pubCmXmlAttrBuf.toString());
						sb.append(pubContextMappingNoValBuf.toString());
						sb.append(CatalogExportEngine.rowDelimeter);
						writeExportFile(sb.toString(), exportWriter);
						flushExportFile(exportWriter);
					}
				}else{
					sb = new StringBuffer();
					sb.append(pubContextBuf.toString());
					sb.append(pubContextMapRepBuf.toString());
					sb.append(pubCmRepLinkrelEmptyBuf.toString());
					sb.append(pubCmRepXmlAttrEmptyBuf.toString());
					sb.append(pubContextMappingNoValBuf.toString());
					sb.append(CatalogExportEngine.rowDelimeter);
					writeExportFile(sb.toString(), exportWriter);
					flushExportFile(exportWriter);
				}
				
				// export pubCmRepLinkrel info
				if (pubContextMapRep.getBpubCmRepLinkrels() != null && pubContextMapRep.getBpubCmRepLinkrels().size() > 0) {
					// For each link, writes one row per xml attr of that link, or one row with
					// blank xml fields if it has none. The repository fields are repeated in every
					// row.
					Iterator<BpubCmRepLinkrel> linkrelsIterator = pubContextMapRep.getBpubCmRepLinkrels().iterator();
					while (linkrelsIterator.hasNext()) {
						pubCmRepLinkrelBuf = new StringBuffer();
						pubCmRepLinkrel = linkrelsIterator.next();
						linkRelationship = pubCmRepLinkrel.getBlinkRelationship();
						linkName = "";
						if (linkRelationship != null) {
							linkName = linkRelationship.getName();
						}
						pubCmRepLinkrelBuf.append(CatalogExportEngine.format(linkName));
						pubCmRepLinkrelBuf.append(fieldSeparator);
						pubCmRepLinkrelBuf.append(CatalogExportEngine.format(pubCmRepLinkrel.getTypeCode()));
						pubCmRepLinkrelBuf.append(fieldSeparator);
						pubCmRepLinkrelBuf.append(CatalogExportEngine.format(pubCmRepLinkrel.getShortName()));
						pubCmRepLinkrelBuf.append(fieldSeparator);
						imageFmtAttrName = "";
						fmtAttr = pubCmRepLinkrel.getBformatAttr();
						if (fmtAttr != null) {
							imageFmtAttrName = fmtAttr.getName();
						}
						pubCmRepLinkrelBuf.append(CatalogExportEngine.format(imageFmtAttrName));
						pubCmRepLinkrelBuf.append(fieldSeparator);
						imageMaxCountStr = "";
						if (pubCmRepLinkrel.getImageMaxCount() != null) {
							imageMaxCountStr = pubCmRepLinkrel.getImageMaxCount().toString();
						}
						pubCmRepLinkrelBuf.append(CatalogExportEngine.format(imageMaxCountStr));
						pubCmRepLinkrelBuf.append(fieldSeparator);
						linkSplitFileIndStr = "";
						if (pubCmRepLinkrel.getSplitFileInd() != null) {
							linkSplitFileIndStr = pubCmRepLinkrel.getSplitFileInd().toString();
						}
						pubCmRepLinkrelBuf.append(CatalogExportEngine.format(linkSplitFileIndStr));
						pubCmRepLinkrelBuf.append(fieldSeparator);
						linkDynAsscoName = "";
						if (pubCmRepLinkrel.getDynAssocId() != null) {
							try {
								// This lookup fails the same way as the one for the repository: it
								// is logged and the column stays empty.
								BdynAssoc dynAssoc= ProfileFacade.getInstance().getDynAssocLite(pubCmRepLinkrel.getDynAssocId(), session);
								if (dynAssoc != null) {
									linkDynAsscoName = dynAssoc.getName();
								}
							} catch (Exception ex) {
								logger.severe(ex);
							}
						}
						pubCmRepLinkrelBuf.append(CatalogExportEngine.format(linkDynAsscoName));
						pubCmRepLinkrelBuf.append(fieldSeparator);
						uuid = "";
						if (pubCmRepLinkrel.getUuid() != null) {
							uuid = pubCmRepLinkrel.getUuid();
						}
						pubCmRepLinkrelBuf.append(CatalogExportEngine.format(uuid));
						pubCmRepLinkrelBuf.append(fieldSeparator);
						prevUuid = "";
						if (pubCmRepLinkrel.getPrevUuid() != null) {
							prevUuid = pubCmRepLinkrel.getPrevUuid();
						}
						pubCmRepLinkrelBuf.append(CatalogExportEngine.format(prevUuid));
						pubCmRepLinkrelBuf.append(fieldSeparator);
						dynCtrlAttrList = "";
						if (pubCmRepLinkrel.getDynControlAttrList() != null) {
							dynCtrlAttrList = pubCmRepLinkrel.getDynControlAttrList();
						}
						pubCmRepLinkrelBuf.append(CatalogExportEngine.format(dynCtrlAttrList));
						pubCmRepLinkrelBuf.append(fieldSeparator);
						
						// These are the xml attrs attached to this link. The ones with no link
						// were written above as root rows.
						pubXmlAttrSet=pubCmRepLinkrel.getBpubXmlAttrs();
						xmlAttrSetIterator=null;
						curXmlAttr=null;
						
						if(pubXmlAttrSet!=null&&pubXmlAttrSet.size()>0){
							xmlAttrSetIterator=pubXmlAttrSet.iterator();
							curXmlAttr=null;
							while (xmlAttrSetIterator.hasNext()) {
								pubCmXmlAttrBuf = new StringBuffer();
								curXmlAttr = xmlAttrSetIterator.next();
								doExportPubXmlAttrToCsvBuf(curXmlAttr, itemStateIdToNameMap, pubCmXmlAttrBuf);
								sb = new StringBuffer();
								sb.append(pubContextBuf.toString());
								sb.append(pubContextMapRepBuf.toString());
								sb.append(pubCmRepLinkrelBuf.toString());
								sb.append(pubCmXmlAttrBuf.toString());
								sb.append(pubContextMappingNoValBuf.toString());
								sb.append(CatalogExportEngine.rowDelimeter);
								writeExportFile(sb.toString(), exportWriter);
								flushExportFile(exportWriter);
								
							}
						}else{
							sb = new StringBuffer();
							sb.append(pubContextBuf.toString());
							sb.append(pubContextMapRepBuf.toString());
							sb.append(pubCmRepLinkrelBuf.toString());
							sb.append(pubCmRepXmlAttrEmptyBuf.toString());
							sb.append(pubContextMappingNoValBuf.toString());
							sb.append(CatalogExportEngine.rowDelimeter);
							writeExportFile(sb.toString(), exportWriter);
							flushExportFile(exportWriter);
						}
						
						
					}
				} else {
					// A map rep with no links gets a further row with blank link and xml attr
					// fields.
					sb = new StringBuffer();
					sb.append(pubContextBuf.toString());
					sb.append(pubContextMapRepBuf.toString());
					sb.append(pubCmRepLinkrelEmptyBuf.toString());
					sb.append(pubCmRepXmlAttrEmptyBuf.toString());
					sb.append(pubContextMappingNoValBuf.toString());
					sb.append(CatalogExportEngine.rowDelimeter);
					writeExportFile(sb.toString(), exportWriter);
					flushExportFile(exportWriter);
					
				}
			}
		} else {
			hasMapRepInfoFlag = false;
		}

		// export pubContextMappings
		ArrayList<BpubContextMapping> pcMappingList=null;
		try {
			// If the lookup throws, pcMappingList stays null and no mapping rows are written. The
			// fallback row is then used only when there were no map reps either.
			pcMappingList = (ArrayList<BpubContextMapping>) PubFacade.getInstance().getPubContextMappingList(pubContext, false, session);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (pcMappingList != null && pcMappingList.size() > 0) {
			// Export pcMappingList into csv file in batches of 200 mappings
			int batchSize=200;
			int pos=0;
			int totalNum=pcMappingList.size();
			
			// Starts as an empty map, so a failure in the first batch lookup leaves every detail
			// lookup returning null.
			HashMap<Long, ArrayList<BpubMappingDetail>> pcMappingIdToDetailListMap= new HashMap<Long, ArrayList<BpubMappingDetail>>();
			Iterator<BpubContextMapping> iterator=pcMappingList.iterator();
			BpubContextMapping pcMapping=null;
			BpubMappingDetail pubMappingDetail = null;
			ArrayList<BpubContextMapping> tmpMapingList= new ArrayList<BpubContextMapping>();
			
			// This cache lives across all batches, so each style map's design elements are loaded
			// at most once per context.
			HashMap<String, HashMap<Long, BdesignElement>> styleMapNameToDesignElementMapMap= new HashMap<String, HashMap<Long, BdesignElement>>();
			HashMap<Long, BdesignElement>designElementMap=null;
			while(iterator.hasNext()){
				pcMapping=iterator.next();
				tmpMapingList.add(pcMapping);
				pos++;
				// A batch is processed when pos reaches a multiple of 200 or the last mapping. For
				// 450 mappings, that gives batches of 200, 200 and 50.
				if (pos % batchSize != 0 && pos != totalNum)
					continue;
				
				try{
					// If this throws, the map from the previous batch (or the initial empty map)
					// stays in place. Mappings not found in it get the empty detail row.
					pcMappingIdToDetailListMap=PubFacade.getInstance().getPubContextMappingIdToDetailListMap(tmpMapingList, session);
				}catch(Exception ex){
					ex.printStackTrace();
				}
				
				BstyleMap styleMap=null;
				String styleMapName="";
				String  extTaxonamyNodeVal="";
				Iterator<BpubContextMapping>mappingInfoIterator=tmpMapingList.iterator();
				BpubContextMapping pubContextMapping=null;
				BdesignElement designElement=null;
				String elementName="";
				String sqlFormula=null;
				String formulaInd=null;
				String dataRequiredInd=""; 
				String seqNum="";
				while(mappingInfoIterator.hasNext()){
					pubContextMappingBuf=new StringBuffer();
					pubContextMapping=mappingInfoIterator.next();
					pubContextMappingBuf.append(CatalogExportEngine.format(pubContextMapping.getCodeSetNodeValue()));
					pubContextMappingBuf.append(fieldSeparator);
					// Only a value of exactly 1 is exported as "1". Null and every other value are
					// exported as "0".
					if(pubContextMapping.getDefaultRootInd()!=null&&pubContextMapping.getDefaultRootInd().longValue()==1){
						pubContextMappingBuf.append("1");
						pubContextMappingBuf.append(fieldSeparator);
					}else{
						pubContextMappingBuf.append("0");
						pubContextMappingBuf.append(fieldSeparator);
					}
					designElementMap=null;
					styleMap=pubContextMapping.getBstyleMap();
					styleMapName="";
					if(styleMap!=null){
						styleMapName=styleMap.getName();
						designElementMap=styleMapNameToDesignElementMapMap.get(styleMapName);
						// The map is cached before loading. If the load fails, the empty map stays
						// cached and that style map is not tried again.
						if(designElementMap==null){
							designElementMap=new HashMap<Long, BdesignElement>();
							styleMapNameToDesignElementMapMap.put(styleMapName, designElementMap);
							try{
								// The full style map is loaded with the bsession field, not the
								// session argument, to read its design elements.
								styleMap=PubFacade.getInstance().getStyleMap(styleMap.getStyleMapId(),bsession);
	                            BdesignElement deObj = null;
	                            Iterator<BdesignElement> iter = styleMap.getBdesignElements().iterator();
	                            while(iter.hasNext()){
	                            	deObj = iter.next();
	                                designElementMap.put(deObj.getDesignElementId(),deObj);
	                            }
								
							}catch(Exception ex){
								ex.printStackTrace();
							}
						}
					}
					// A mapping without a style map gets an empty map, so the size check below
					// sees 0 design elements and skips addMissingEmptyElementDetailMapping.
					if(designElementMap==null){
						designElementMap=new HashMap<Long, BdesignElement>();
					}
					pubContextMappingBuf.append(CatalogExportEngine.format(styleMapName));
					pubContextMappingBuf.append(fieldSeparator);
					extTaxonamyNodeVal = pubContextMapping.getExtendedNodeValue();
					if (extTaxonamyNodeVal == null) {
						extTaxonamyNodeVal = "";
					}
					pubContextMappingBuf.append(CatalogExportEngine.format(extTaxonamyNodeVal));
					pubContextMappingBuf.append(fieldSeparator);

					// export pubMappingDetailList info
					ArrayList<BpubMappingDetail> pubMappingDetailList = pcMappingIdToDetailListMap.get(pubContextMapping.getPubContextMappingId());
					if (pubMappingDetailList != null && pubMappingDetailList.size() > 0) {
						// The call happens only when a non-empty detail list is shorter than the
						// style map's design elements. It must come before the iterator is taken,
						// because changing an ArrayList after taking its iterator makes the next
						// call to next() throw a ConcurrentModificationException.
						if (pubMappingDetailList.size() < designElementMap.size()) {
							addMissingEmptyElementDetailMapping(pubContext,pubContextMapping,pubMappingDetailList,designElementMap,bsession);
						}
						Iterator<BpubMappingDetail> mappingDetailIterator = pubMappingDetailList.iterator();
						while (mappingDetailIterator.hasNext()) {
							pubMappingDetail = mappingDetailIterator.next();
							pubMappingDetailBuf = new StringBuffer();
							designElement = pubMappingDetail.getBdesignElement();
							elementName = "";
							if (designElement != null) {
								elementName = designElement.getElementName();
							}
							pubMappingDetailBuf.append(CatalogExportEngine.format(elementName));
							pubMappingDetailBuf.append(fieldSeparator);
							pubMappingDetailBuf.append(CatalogExportEngine.format(pubMappingDetail.getElementDisplayName()));
							pubMappingDetailBuf.append(fieldSeparator);
							String formula = CatalogExportEngine.convertFormulaToDisplayName(pubEngine, pubMappingDetail.getElementFormula());
							pubMappingDetailBuf.append(CatalogExportEngine.format(formula));
							pubMappingDetailBuf.append(fieldSeparator);
							sqlFormula = "";
							if (pubMappingDetail.getSqlFormula() != null) {
								sqlFormula = pubMappingDetail.getSqlFormula();
							}
							pubMappingDetailBuf.append(CatalogExportEngine.format(sqlFormula));
							pubMappingDetailBuf.append(fieldSeparator);
							formulaInd = "";
							if (pubMappingDetail.getFormulaInd() != null) {
								formulaInd = pubMappingDetail.getFormulaInd().toString();
							}
							pubMappingDetailBuf.append(CatalogExportEngine.format(formulaInd));
							pubMappingDetailBuf.append(fieldSeparator);
							// A null data-required flag is exported as "0".
							dataRequiredInd = "0";
							if (pubMappingDetail.getDataRequiredInd() != null) {
								dataRequiredInd = pubMappingDetail.getDataRequiredInd().toString();
							}
							pubMappingDetailBuf.append(CatalogExportEngine.format(dataRequiredInd));
							pubMappingDetailBuf.append(fieldSeparator);
							seqNum = "";
							if (pubMappingDetail.getSeqNum() != null) {
								seqNum = pubMappingDetail.getSeqNum().toString();
							}
							pubMappingDetailBuf.append(CatalogExportEngine.format(seqNum));
							pubMappingDetailBuf.append(fieldSeparator);
							pubMappingDetailBuf.append(CatalogExportEngine.format(pubMappingDetail.getIconPriorityList()));

							sb = new StringBuffer();
							sb.append(pubContextBuf.toString());
							// Mapping rows leave the 28 repository, link and xml attr columns
							// blank, so the mapping and detail values line up under their headers.
							sb.append(pubContextMapRepNoValBuf.toString());
							sb.append(pubContextMappingBuf.toString());
							sb.append(pubMappingDetailBuf.toString());
							sb.append(CatalogExportEngine.rowDelimeter);
							writeExportFile(sb.toString(), exportWriter);
							flushExportFile(exportWriter);
						}
					} else {
						// A mapping with no details gets one row of 8 blank detail fields (7
						// separators), matching the detail row layout.
						pubMappingDetailBuf = new StringBuffer();
						pubMappingDetailBuf.append(CatalogExportEngine.format(""));
						pubMappingDetailBuf.append(fieldSeparator);
						pubMappingDetailBuf.append(CatalogExportEngine.format(""));
						pubMappingDetailBuf.append(fieldSeparator);
						pubMappingDetailBuf.append(CatalogExportEngine.format(""));
						pubMappingDetailBuf.append(fieldSeparator);
						pubMappingDetailBuf.append(CatalogExportEngine.format(""));
						pubMappingDetailBuf.append(fieldSeparator);
						pubMappingDetailBuf.append(CatalogExportEngine.format(""));
						pubMappingDetailBuf.append(fieldSeparator);
						pubMappingDetailBuf.append(CatalogExportEngine.format(""));
						pubMappingDetailBuf.append(fieldSeparator);
						pubMappingDetailBuf.append(CatalogExportEngine.format(""));
						pubMappingDetailBuf.append(fieldSeparator);
						pubMappingDetailBuf.append(CatalogExportEngine.format(""));

						sb = new StringBuffer();
						sb.append(pubContextBuf.toString());
						sb.append(pubContextMapRepNoValBuf.toString());
						sb.append(pubContextMappingBuf.toString());
						sb.append(pubMappingDetailBuf.toString());
						sb.append(CatalogExportEngine.rowDelimeter);
						writeExportFile(sb.toString(), exportWriter);
						flushExportFile(exportWriter);
					}
				}
				// A new list starts the next batch, so no mapping from the current batch is
				// written twice.
				tmpMapingList=new ArrayList<BpubContextMapping>();
			} 
		} else if (!hasMapRepInfoFlag) {
			sb = new StringBuffer();
			sb.append(pubContextBuf.toString());
			sb.append(pubContextMapRepNoValBuf.toString());
			sb.append(pubContextMappingNoValBuf.toString());
			sb.append(CatalogExportEngine.rowDelimeter);
			writeExportFile(sb.toString(), exportWriter);
			flushExportFile(exportWriter);
		}
		// The logged time is in milliseconds and covers the header and all rows of this context.
		logger.fine(new StringBuilder("pubContext Export to csv file: Ptime = ").append(System.currentTimeMillis() - startTime).toString());
	}

	/**
	 * Exports the publication context data to XML.
	 * @param exportWriter
	 * @param pubContext
	 * @param pubEngine
	 * @param itemStateIdToNameMap
	 * @param session
	 * @throws Exception
	 */	
	private void doExportPubContextToXmlFile(PrintWriter exportWriter, BpubContext pubContext, 
			CatalogPublishEngine pubEngine, HashMap<Long, String> itemStateIdToNameMap, Bsession session) throws Exception {
		
		//variables we use during export
		String val = "";
    	// The document goes out in these chunks: the header and context fields; then the map rep
    	// list plus the opening pubContextMappingList tag; then one chunk per mapping; then the
    	// closing tags. The buffer is replaced after each write so text is never written twice.
    	StringBuffer sb = new StringBuffer();

    	// The creation time is always in GMT, whatever the server's zone, and is formatted as
    	// MM/dd/yyyy HH:mm:ss with a 24-hour clock.
    	Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));	    	
    	String currentTime = StringUtils.formatDate(calendar.getTime(), "MM/dd/yyyy HH:mm:ss");
		
	    //xml version for the export file
	    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	    sb.append(CRLF);
	    sb.append("<!--" + env.getMessageByLocale("product.version", session) + "-->");
	    sb.append(CRLF);
		sb.append("<pubContext>");
	    sb.append(CRLF);
	
	    //header
	    sb.append("<header>");
	    sb.append(CRLF);
	    sb.append(XMLUtils.formatElement("creationDateTime", currentTime));
	    sb.append("</header>");
	    sb.append(CRLF);
	
	    //pubcontext
	    
	    sb.append(XMLUtils.formatElement("pubContextGroupName", pubContext.getBpubContextGroup().getName()));
	    sb.append(XMLUtils.formatElement("name", pubContext.getName()));
	    sb.append(XMLUtils.formatElement("description", pubContext.getDescription()));
	    
	    val = "";
	    if(pubContext.getBformatAttr() != null) val = pubContext.getBformatAttr().getName();
	    sb.append(XMLUtils.formatElement("taxonomyFmtAttrName", val));
	    
	    val = "";
	    if(pubContext.getBcodeSetByTaxonomyCodeSetId() != null) 
	    	val = pubContext.getBcodeSetByTaxonomyCodeSetId().getName();
	    sb.append(XMLUtils.formatElement("taxonomyCodeSetName", val));
	    
	    val = "";
	    if(pubContext.getBcodeSetByExtendedCodeSetId() != null)
	    	val = pubContext.getBcodeSetByExtendedCodeSetId().getName();
	    sb.append(XMLUtils.formatElement("extendedCodeSetName", val));
	    
	    val = "";
	    if(pubContext.getBmasterRepository() != null) val = pubContext.getBmasterRepository().getName();
	    sb.append(XMLUtils.formatElement("iconRepositoryName", val));
	    
	    val = "";
	    if(pubContext.getCustomCalloutClass() != null) val = pubContext.getCustomCalloutClass();
	    sb.append(XMLUtils.formatElement("customCalloutClass", val));
	
	    // Unlike the other context fields, pubTypeCode falls back to "0" rather than an empty
	    // value when the type code is null.
	    val = String.valueOf(0);
	    if(pubContext.getTypeCode() != null) val = pubContext.getTypeCode().toString();
	    sb.append(XMLUtils.formatElement("pubTypeCode", val));
	    
	    val = "";
	    if(pubContext.getTaxonomyLocationInd() != null) val = pubContext.getTaxonomyLocationInd().toString();
	    sb.append(XMLUtils.formatElement("taxonomyLocationInd", val));
	    
	    val = "";
	    if(pubContext.getAliasFormatInd() != null) val = pubContext.getAliasFormatInd().toString();
	    sb.append(XMLUtils.formatElement("aliasFormatInd", val));
	
	    val = "";
	    if(pubContext.getValidationLevelInd() != null) val = pubContext.getValidationLevelInd().toString();
	    sb.append(XMLUtils.formatElement("validationLevelInd", val));
	    
	    val = "";
	    if(pubContext.getBstyleMap() != null) val = pubContext.getBstyleMap().getName();
	    sb.append(XMLUtils.formatElement("previewStyleMap", val));
	    
	    // The header and context fields are written and flushed before the map reps are built, so
	    // this part is already on the writer if a later step throws.
	    writeExportFile(sb.toString(),exportWriter);
	    flushExportFile(exportWriter);
	    
	    sb = new StringBuffer();
	    
	    //output mapreps
	    sb.append("<pubContextMapRepList>");
	    sb.append(CRLF);
	    if(pubContext.getBpubContextMapReps() != null && pubContext.getBpubContextMapReps().size() > 0)    
		{
	        Iterator<BpubContextMapRep> pubContextMapRepIterator = pubContext.getBpubContextMapReps().iterator();
	        BpubContextMapRep pubContextMapRep = null;
	        
	        while(pubContextMapRepIterator.hasNext()) 
	        {
	     	   sb.append("<pubContextMapRep>");
	     	   sb.append(CRLF);
	     	   pubContextMapRep = pubContextMapRepIterator.next();
	     	   
	     	   val = "";
	     	   if(pubContextMapRep.getBmasterRepository() != null)val = pubContextMapRep.getBmasterRepository().getName(); 
	     	   sb.append(XMLUtils.formatElement("BmasterRepository_name", val));
	     	   
	     	   val = "";
	     	   if(pubContextMapRep.getBlinkRelationship() != null) val = pubContextMapRep.getBlinkRelationship().getName();
	     	   sb.append(XMLUtils.formatElement("BlinkRelationship_name", val));
	     	   
	     	   val = "";
	     	   if(pubContextMapRep.getBformatAttr() != null) val = pubContextMapRep.getBformatAttr().getName();
	     	   sb.append(XMLUtils.formatElement("rootRepoImageFmtAttrName", val));
	     	   
	     	   val = "";
	     	   if(pubContextMapRep.getImageMaxCount() != null) val = pubContextMapRep.getImageMaxCount().toString();
	     	   sb.append(XMLUtils.formatElement("rootRepoImageMaxCount", val));
	     	   
	     	   val = "";
	     	   if(pubContextMapRep.getShortName() != null) val = pubContextMapRep.getShortName();
	     	   sb.append(XMLUtils.formatElement("rootRepoShortName", val));
	     	   
	     	   val = "";
	     	   if(pubContextMapRep.getDynAssocId() != null)
	     	   {
	     		   try 
	     		   {
	     			   BdynAssoc dynAssoc = ProfileFacade.getInstance().getDynAssocLite(pubContextMapRep.getDynAssocId(), session);
	     			   if(dynAssoc != null) val = dynAssoc.getName();
	     		   }
	     		   catch(Exception ex) 
	     		   {
	     			   logger.severe(ex);
	     		   }
	     	   }
     		   // rootRepoDynAssocName is always emitted. It is empty when there is no dyn assoc
     		   // id, when the lookup returns null, or when the lookup throws. A lookup failure is
     		   // logged and the export carries on.
     		   sb.append(XMLUtils.formatElement("rootRepoDynAssocName", val));
     		   
		       val = "";
     	       if(pubContextMapRep.getSplitFileInd() != null) val = pubContextMapRep.getSplitFileInd().toString(); 
     	       sb.append(XMLUtils.formatElement("rootRepoSplitFileInd", val));
     	       
     	       val = "";
     	       if(pubContextMapRep.getUuid() != null) val = pubContextMapRep.getUuid(); 
     	       sb.append(XMLUtils.formatElement("rootRepoUuid", val));
     	       
     	       val = "";
     	       if(pubContextMapRep.getDynControlAttrList() != null) val = pubContextMapRep.getDynControlAttrList(); 
     	       sb.append(XMLUtils.formatElement("rootRepoDynControlAttrList", val));
     	       
     	       val = "";
     	       if(pubContextMapRep.getDynAttrCsDescInd() != null) val = String.valueOf(pubContextMapRep.getDynAttrCsDescInd());
     	       sb.append(XMLUtils.formatElement("rootRepoDynControlAttrCSDescInd", val));
     	       
     	       Set<BpubXmlAttr> pubXmlAttrSet = pubContextMapRep.getBpubXmlAttrs();
     	       Iterator<BpubXmlAttr> xmlAttrSetIterator = null;
     		   BpubXmlAttr curXmlAttr = null;
     		   
     		   //only the attributes that belong to the root repository itself
     		   ArrayList<BpubXmlAttr> rootRepoXmlAttrList = new ArrayList<BpubXmlAttr>();
     		   // Only attributes with no link relation count as root attributes. Attributes tied
     		   // to a link relation are written later, under that link relation's own
     		   // pubXmpAttrList.
     		   if(pubXmlAttrSet != null && pubXmlAttrSet.size() > 0)
     		   {
     			  xmlAttrSetIterator = pubXmlAttrSet.iterator();
     			  curXmlAttr = null;
     			  while(xmlAttrSetIterator.hasNext())
     			  {
     				  curXmlAttr = xmlAttrSetIterator.next();
     				  if(curXmlAttr.getBpubCmRepLinkrel() == null) 
     				  	 rootRepoXmlAttrList.add(curXmlAttr);
     			  }
     		   }

     	       // The pubXmpAttrList wrapper is left out entirely when there are no root
     	       // attributes. The pubCmRepLinkrelList below, by contrast, is always written, even
     	       // when it is empty.
     	       if(rootRepoXmlAttrList.size() > 0)
     	       {
     		      sb.append("<pubXmpAttrList>");
     		      sb.append(CRLF);
     		      xmlAttrSetIterator = rootRepoXmlAttrList.iterator();
     		      val = "";
     		      while(xmlAttrSetIterator.hasNext())
     		      {
     			     curXmlAttr = xmlAttrSetIterator.next();
     			     sb.append("<pubXmpAttr>");
     			     sb.append(CRLF);
     			     val = "";
     			     if(curXmlAttr.getBformatAttr() != null) val = curXmlAttr.getBformatAttr().getBprofile().getName();
     			     sb.append(XMLUtils.formatElement("xmlAttrProfileName", val));
     			     
     			     val = "";
     			     if(curXmlAttr.getBformatAttr()!=null) {
     			    	 val = curXmlAttr.getBformatAttr().getName();
     			     }
     			     else if (curXmlAttr.getItemStateColumn() != null) {
     			    	 val = itemStateIdToNameMap.get(curXmlAttr.getItemStateColumn());
     			    	 if (val == null) val = "";
     			     }
     			     sb.append(XMLUtils.formatElement("xmlAttrFmtAttrName", val));
     			     
     			     val = "";
     			     if(curXmlAttr.getColumnPosition() != null) val = curXmlAttr.getColumnPosition().toString();
     			     sb.append(XMLUtils.formatElement("xmlAttrColumnPosition", val));
     			     
     			     // Column type defaults to "0" rather than empty, and the link relation
     			     // attributes below do the same.
     			     val = "0";
     			     if(curXmlAttr.getColumnType() != null) val = curXmlAttr.getColumnType().toString();
     			     sb.append(XMLUtils.formatElement("xmlAttrColumnType", val));
     			     
     			     val = curXmlAttr.getColumnAlias();
     			     if(val == null) val = "";
     			     sb.append(XMLUtils.formatElement("xmlAttrColumnAlias", val));
     			     
     			     val = curXmlAttr.getImageContextName();
     			     if(val == null) val = "";
     			     sb.append(XMLUtils.formatElement("xmlAttrImageContextName", val));
     			     
     			     val = "";
     			     if(curXmlAttr.getImageContextPriority() != null) val = curXmlAttr.getImageContextPriority().toString();
     			     sb.append(XMLUtils.formatElement("xmlAttrImageContextPriority", val));
     			     
     			     val = curXmlAttr.getImageTypeName();
     			     if(val == null) val = "";
     			     sb.append(XMLUtils.formatElement("xmlAttrImageTypeName", val));
     			     
     			     val = "";
     			     if(curXmlAttr.getAttrTypeInd() != null) val = curXmlAttr.getAttrTypeInd().toString();
     			     sb.append(XMLUtils.formatElement("xmlAttrAttrTypeInd", val));
     			     
     			     sb.append("</pubXmpAttr>");
     			     sb.append(CRLF);
     		      }
     		      sb.append("</pubXmpAttrList>");
     		      sb.append(CRLF);
     	       }
     	       
     	       //link rel list
     	       sb.append("<pubCmRepLinkrelList>");
     	       sb.append(CRLF);
     	       if(pubContextMapRep.getBpubCmRepLinkrels()!=null&&pubContextMapRep.getBpubCmRepLinkrels().size()>0){
     	    	   BpubCmRepLinkrel pubCmRepLinkrel=null;
     	    	   Iterator<BpubCmRepLinkrel> pubCmRepLinkrelsIterator=pubContextMapRep.getBpubCmRepLinkrels().iterator();
     	    	   while(pubCmRepLinkrelsIterator.hasNext()){
     	    		   pubCmRepLinkrel=pubCmRepLinkrelsIterator.next();
     	    		   sb.append("<pubCmRepLinkrel>");
     	     	       sb.append(CRLF);
     	     	       
     	     	       val="";
     	     	       if(pubCmRepLinkrel.getBlinkRelationship() != null)val = pubCmRepLinkrel.getBlinkRelationship().getName();
     	     	       sb.append(XMLUtils.formatElement("BlinkRelationship_name", val));
     	     	       
     	     	       sb.append(XMLUtils.formatElement("typeCode", pubCmRepLinkrel.getTypeCode()));
     	     	       sb.append(XMLUtils.formatElement("shortName", pubCmRepLinkrel.getShortName()));
     	     	       val = "";
     	     	       if(pubCmRepLinkrel.getBformatAttr() != null) val = pubCmRepLinkrel.getBformatAttr().getName();
     	     	       sb.append(XMLUtils.formatElement("imageFmtAttrName", val));
     	     	       
     	     	       val = "";
     	     	       if(pubCmRepLinkrel.getImageMaxCount() != null) val = pubCmRepLinkrel.getImageMaxCount().toString();
     	     	       sb.append(XMLUtils.formatElement("imageMaxCount", val));
     	     	       
     	     	       val = "";
     	    	       if(pubCmRepLinkrel.getSplitFileInd() != null) val = pubCmRepLinkrel.getSplitFileInd().toString(); 
     	    	       sb.append(XMLUtils.formatElement("splitFileInd", val));
     	     	       
     	     	       val = "";
     	     	       if(pubCmRepLinkrel.getDynAssocId() != null)
     	      	       {
     	      		   try 
     	      		   {
     	      			   BdynAssoc dynAssoc = ProfileFacade.getInstance().getDynAssocLite(pubCmRepLinkrel.getDynAssocId(), session);
     	      			   if(dynAssoc != null) val = dynAssoc.getName();
     	      		   }
     	      		   catch(Exception ex) 
     	      		   {
     	      			   logger.severe(ex);
     	      		   }
     	      	       }
     	       		   // Same rule as rootRepoDynAssocName: the element is always written, and it
     	       		   // is empty when there is no id, the lookup returns null, or the lookup
     	       		   // fails.
     	       		   sb.append(XMLUtils.formatElement("dynAssocName", val));
     	       		   
     	       		   val = "";
    	       	       if(pubCmRepLinkrel.getUuid() != null) val = pubCmRepLinkrel.getUuid(); 
    	       	       sb.append(XMLUtils.formatElement("uuid", val));
    	       	       
    	       	       val = "";
    	       	       if(pubCmRepLinkrel.getPrevUuid() != null) val = pubCmRepLinkrel.getPrevUuid(); 
    	       	       sb.append(XMLUtils.formatElement("prevUuid", val));
    	       	       
    	       	       val = "";
    	       	       if(pubCmRepLinkrel.getDynControlAttrList() != null) val = pubCmRepLinkrel.getDynControlAttrList(); 
    	       	       sb.append(XMLUtils.formatElement("dynControlAttrList", val));
    	       	       
    	       	       pubXmlAttrSet = pubCmRepLinkrel.getBpubXmlAttrs();
    	    	       xmlAttrSetIterator = null;
    	    		   curXmlAttr = null;
    	    		   // Every attribute of the link relation is written here. There is no item
    	    		   // state fallback, so xmlAttrFmtAttrName is empty when an attribute has no
    	    		   // format attribute.
    	    		   if(pubXmlAttrSet != null && pubXmlAttrSet.size() > 0){
	    	    		      sb.append("<pubXmpAttrList>");
	    	    		      sb.append(CRLF);
	    	    		      xmlAttrSetIterator = pubXmlAttrSet.iterator();
	    	    		      curXmlAttr = null;
	    	    		      while(xmlAttrSetIterator.hasNext())
	    	    		      {
	    	    			     curXmlAttr = xmlAttrSetIterator.next();
	    	    			     sb.append("<pubXmpAttr>");
	    	    			     sb.append(CRLF);
	    	    			     val = "";
	    	    			     if(curXmlAttr.getBformatAttr() != null) val = curXmlAttr.getBformatAttr().getBprofile().getName();
	    	    			     sb.append(XMLUtils.formatElement("xmlAttrProfileName", val));
	    	    			     
	    	    			     val = "";
	    	    			     if(curXmlAttr.getBformatAttr() != null) val = curXmlAttr.getBformatAttr().getName();
	    	    			     sb.append(XMLUtils.formatElement("xmlAttrFmtAttrName", val));
	    	    			     
	    	    			     val = "";
	    	    			     if(curXmlAttr.getColumnPosition() != null) val = curXmlAttr.getColumnPosition().toString();
	    	    			     sb.append(XMLUtils.formatElement("xmlAttrColumnPosition", val));
	    	    			     
	    	    			     val = "0";
	    	    			     if(curXmlAttr.getColumnType() != null) val = curXmlAttr.getColumnType().toString();
	    	    			     sb.append(XMLUtils.formatElement("xmlAttrColumnType", val));
	    	    			     
	    	    			     val = curXmlAttr.getColumnAlias();
	    	    			     if(val == null) val = "";
	    	    			     sb.append(XMLUtils.formatElement("xmlAttrColumnAlias", val));
	    	    			     
	    	    			     val = curXmlAttr.getImageContextName();
	    	    			     if(val == null) val = "";
	    	    			     sb.append(XMLUtils.formatElement("xmlAttrImageContextName", val));
	    	    			     
	    	    			     val = "";
	    	    			     if(curXmlAttr.getImageContextPriority() != null) val = curXmlAttr.getImageContextPriority().toString();
	    	    			     sb.append(XMLUtils.formatElement("xmlAttrImageContextPriority", val));
	    	    			     
	    	    			     val = curXmlAttr.getImageTypeName();
	    	    			     if(val == null) val = "";
	    	    			     sb.append(XMLUtils.formatElement("xmlAttrImageTypeName", val));
	    	    			     
	    	    			     val = "";
	    	    			     if(curXmlAttr.getAttrTypeInd() != null) val = curXmlAttr.getAttrTypeInd().toString();
	    	    			     sb.append(XMLUtils.formatElement("xmlAttrAttrTypeInd", val));
	    	    			     
	    	    			     sb.append("</pubXmpAttr>");
	    	    			     sb.append(CRLF);
	    	    		      }
	    	    		      sb.append("</pubXmpAttrList>");
	    	    		      sb.append(CRLF);
	    	     	       }
	    	     	       sb.append("</pubCmRepLinkrel>");
	     	        	   sb.append(CRLF);
     	    	   }
     	       }
     	       sb.append("</pubCmRepLinkrelList>");
     	       sb.append(CRLF);
   
     	       sb.append("</pubContextMapRep>");
     	       sb.append(CRLF);
	        }
	     }
	     sb.append("</pubContextMapRepList>");
	     sb.append(CRLF);
	     
   	     // The opening pubContextMappingList tag goes out with the map rep chunk and the closing
   	     // tag goes out at the end. The element is therefore always present, even when no mappings
   	     // load.
   	     sb.append("<pubContextMappingList>");
	     sb.append(CRLF);
	     
	     writeExportFile(sb.toString(), exportWriter);
    	 flushExportFile(exportWriter); 
	     sb = new StringBuffer();
	     
    	 ArrayList<BpubContextMapping> pcMappingList = null;
    	 BpubMappingDetail pubMappingDetail = null;
    	 try 
    	 {
    		 // If the mapping list fails to load, the error is only printed and the context is
    		 // exported with an empty mapping list.
    		 pcMappingList = (ArrayList<BpubContextMapping>)PubFacade.getInstance().getPubContextMappingList(pubContext,
    				 false, session);
    	 }
    	 catch (Exception ex) 
    	 {
    		 ex.printStackTrace();
    	 }	 
	     
    	 if(pcMappingList != null && pcMappingList.size() > 0) 
    	 {
    		  // Mapping details are fetched in one call per batch of 200 mappings, and the last
    		  // partial batch is fetched when pos reaches totalNum. For example, 450 mappings give
    		  // fetches at 200, 400 and 450, with batch sizes 200, 200 and 50. At an exact
    		  // multiple such as 400, both conditions are true at pos 400, but it is still a
    		  // single fetch.
    		  int batchSize = 200;
    		  int pos = 0;
    		  int totalNum = pcMappingList.size();
    		  
    		  HashMap<Long, ArrayList<BpubMappingDetail>> pcMappingIdToDetailListMap = new HashMap<Long, ArrayList<BpubMappingDetail>>();
    		  
    		  Iterator<BpubContextMapping> iterator = pcMappingList.iterator();
    		  BpubContextMapping pcMapping = null;
    		  BstyleMap styleMap = null;
    		  String styleMapName = null;
    		  ArrayList<BpubContextMapping> tmpMapingList = new ArrayList<BpubContextMapping>();
    		  HashMap<String, HashMap<Long, BdesignElement>> styleMapNameToDesignElementMapMap = 
    			  new HashMap<String, HashMap<Long, BdesignElement>>();
    		  HashMap<Long, BdesignElement> designElementMap = null;
    		  //mapping details are loaded and written in batches
    		  while(iterator.hasNext())
    		  {
    			  pcMapping = iterator.next();
    			  tmpMapingList.add(pcMapping);
                  pos++;
                  if( (pos % batchSize == 0) || (pos == totalNum) ) 
                  {
                	  try {
                		  // A failed fetch leaves the map from the previous batch in place, or the
                		  // initial empty map for the first batch. Mappings of this batch not
                		  // found in it are written without a pubMappingDetailList.
                		  pcMappingIdToDetailListMap = PubFacade.getInstance().getPubContextMappingIdToDetailListMap(tmpMapingList, session);
                	  }
                	  catch (Exception ex) {
                		  ex.printStackTrace();
                	  }	 
                	
                	 Iterator<BpubContextMapping> mappingInfoIterator = tmpMapingList.iterator();
              		 BpubContextMapping pubContextMapping = null;
              		 while(mappingInfoIterator.hasNext())
              		 {
              			pubContextMapping = mappingInfoIterator.next();
              		    ArrayList<BpubMappingDetail> pubMappingDetailList = pcMappingIdToDetailListMap.get(pubContextMapping.getPubContextMappingId());
              		    
              		    designElementMap = null;
              		    
              		    // Design elements are cached per style map name, keyed by design element
              		    // id, so each style map is loaded at most once per export.
              		    styleMap = pubContextMapping.getBstyleMap();
              		    styleMapName = "";
              		    if(styleMap != null) 
              		    {
              		    	styleMapName = styleMap.getName();
              		    	designElementMap = styleMapNameToDesignElementMapMap.get(styleMapName);
              		    	if(designElementMap == null)
              		    	{
              		    		designElementMap = new HashMap<Long, BdesignElement>();
              		    		// The cache entry is stored before the load is attempted. A failed
              		    		// load therefore leaves an empty map cached under that name, and
              		    		// it is not retried for later mappings.
              		    		styleMapNameToDesignElementMapMap.put(styleMapName, designElementMap);
              		    		try 
              		    		{
              		    			// This load uses the bsession field, not the session parameter
              		    			// that the other facade calls here receive.
              		    			styleMap = PubFacade.getInstance().getStyleMap(styleMap.getStyleMapId(), bsession);
              		    			BdesignElement deObj = null;
              		    			Iterator<BdesignElement> iter = styleMap.getBdesignElements().iterator();
              		    			while(iter.hasNext())
              		    			{
              		    				deObj = iter.next();
              		    				designElementMap.put(deObj.getDesignElementId(), deObj);
              		    			}
              		    		}
              		    		catch (Exception ex) 
              		    		{
              		    			ex.printStackTrace();
              		    		}	 
              		    	}
              		    }
              		    
			          // A mapping without a style map gets an empty map, so the size comparison
			          // below never sees null.
			          if(designElementMap == null)
			        	  designElementMap = new HashMap<Long, BdesignElement>();
              		    
              		    // Each mapping is built in its own buffer and written and flushed right
              		    // away.
              		    sb = new StringBuffer();

              	        sb.append("<pubContextMapping>");
              	        sb.append(CRLF);
         		    	sb.append(XMLUtils.formatElement("codeSetNodeValue", pubContextMapping.getCodeSetNodeValue()));
         		    	// defaultRootInd is "1" only when the stored value is exactly 1. Null and
         		    	// every other value are written as "0".
         		    	if(pubContextMapping.getDefaultRootInd() != null && pubContextMapping.getDefaultRootInd() == 1) {
         		    		sb.append(XMLUtils.formatElement("defaultRootInd", "1"));
         		    	} else {
         		    		sb.append(XMLUtils.formatElement("defaultRootInd", "0"));	
         		    	}
         		    	val = "";
         		    	if(pubContextMapping.getBstyleMap() != null) val = pubContextMapping.getBstyleMap().getName();
         		    	sb.append(XMLUtils.formatElement("BstyleMap_name", val));
         		    	val = "";
         		    	if(pubContextMapping.getExtendedNodeValue() != null) val = pubContextMapping.getExtendedNodeValue();
         		    	sb.append(XMLUtils.formatElement("extendedNodeValue", val));
             		    // A mapping with no details at all gets no pubMappingDetailList, and no
             		    // missing-element padding is attempted for it.
             		    if(pubMappingDetailList != null && pubMappingDetailList.size() > 0) 
             		    {
             		    	//need to cover the case where we don't have the same number of mapping details as the style map
              		       	if(pubMappingDetailList.size() < designElementMap.size())
              		       	{
              		    		addMissingEmptyElementDetailMapping(pubContext, pubContextMapping, pubMappingDetailList, designElementMap, bsession);	
              		    	}	
             		    	
             		    	sb.append("<pubMappingDetailList>");
             	            sb.append(CRLF);
                		    Iterator<BpubMappingDetail> mappingDetailIterator = pubMappingDetailList.iterator();
                		    while(mappingDetailIterator.hasNext()) 
                		    {
                			    pubMappingDetail = mappingDetailIterator.next();
	                		    sb.append("<pubMappingDetail>");
	                		    sb.append(CRLF);
	                		    val = "";
	                		    if(pubMappingDetail.getBdesignElement() != null) 
	                		     	    val = pubMappingDetail.getBdesignElement().getElementName();
	                		    sb.append(XMLUtils.formatElement("BdesignElement_elementName", val));
	                		    sb.append(XMLUtils.formatElement("elementDisplayName", pubMappingDetail.getElementDisplayName()));
	                		    // elementFormula is written after conversion through the publish
	                		    // engine, while sqlFormula is written exactly as stored.
	                		    String formula = convertFormulaToDisplayName(pubEngine, pubMappingDetail.getElementFormula()); 
	                		    sb.append(XMLUtils.formatElement("elementFormula", formula));
	                		    sb.append(XMLUtils.formatElement("sqlFormula", pubMappingDetail.getSqlFormula()));
	                		    sb.append(XMLUtils.formatElement("formulaInd", pubMappingDetail.getFormulaInd()));
	                		    // dataRequiredInd defaults to "0" when null, but seqNum defaults
	                		    // to empty.
	                		    val = "0";
	                		    if(pubMappingDetail.getDataRequiredInd()!=null) val = pubMappingDetail.getDataRequiredInd().toString();
	                		    sb.append(XMLUtils.formatElement("dataRequiredInd", val));
	                		    val = "";
	                		    if(pubMappingDetail.getSeqNum() != null) val = pubMappingDetail.getSeqNum().toString();
	                		    sb.append(XMLUtils.formatElement("seqNum", val));
	                		    
	                		    sb.append(XMLUtils.formatElement("iconPriorityList", pubMappingDetail.getIconPriorityList()));
	                		    sb.append("</pubMappingDetail>");
	                		    sb.append(CRLF);
                		    }
                		    sb.append("</pubMappingDetailList>");
                		    sb.append(CRLF);
            		    }
              		    sb.append("</pubContextMapping>");
                		sb.append(CRLF);
                 	    writeExportFile(sb.toString(), exportWriter);
                 	    flushExportFile(exportWriter);
              		 }

              		 // A fresh list is started so the next batch fetches only its own mappings.
              		 tmpMapingList = new ArrayList<BpubContextMapping>();
              	 }
    		  }
    	 }

    	 // These closing tags end the document. No line separator follows the final </pubContext>.
    	 sb = new StringBuffer();
    	 sb.append("</pubContextMappingList>");
    	 sb.append(CRLF);
    	 sb.append("</pubContext>");
    	 writeExportFile(sb.toString(), exportWriter);
    	 flushExportFile(exportWriter);
	}

	/**
	 * Writes one pub context to the first sheet of the workbook. Row 0 holds the header, then one
	 * row per root-repository XML attribute, per link-relation XML attribute and per mapping
	 * detail, in that order. An entity with no children still gets one row, with nulls for the
	 * missing parts.
	 */
	private void doExportPubContextToExcelFile(
			WritableWorkbook exportExcelFileWriter, BpubContext pubContext,
			CatalogPublishEngine pubEngine,
			HashMap<Long, String> itemStateIdToNameMap, Bsession bsession)
			throws Exception {

		WritableSheet sheet = exportExcelFileWriter.getSheet(0);
		int row = 0;
		int col = 0;
		WritableFont arial10ptBold = new WritableFont(WritableFont.ARIAL, 10,
				WritableFont.BOLD);
		WritableCellFormat arial10BoldFormat = new WritableCellFormat(
				arial10ptBold);
		// Header labels start at column 0 and advance with col++. Each data row below resets col
		// to 0 and bumps row before it is written.
		sheet.addCell(new Label(col++, row, "pubContextGroupName",
				arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "name", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "description", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "taxonomyFmtAttrName",
				arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "taxonomyCodeSetName",
				arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "extendedCodeSetName",
				arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "iconRepositoryName",
				arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "customCalloutClass",
				arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "customCalloutConfigJsonStr",
				arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "pubTypeCode", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "taxonomyLocationInd",
				arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "aliasFormatInd", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "delimiter", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "qualifier", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "validationLevelInd", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "previewStyleMapName",
				arial10BoldFormat));

		sheet.addCell(new Label(col++, row, "rootRepoName", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "rootRepoTexonomyLinkName",
				arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "rootRepoImageFmtAttrName",
				arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "rootRepoImageMaxCount",
				arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "rootRepoShortName", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "rootRepoDynAssocName",
				arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "rootRepoSplitFileInd",
				arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "rootRepoUuid", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "rootRepoDynControlAttrList",
				arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "rootRepoDynControlAttrCSDescInd",
				arial10BoldFormat));

		sheet.addCell(new Label(col++, row, "repoDataLinkName", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "typeCode", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "shortName", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "imageFmtAttrName", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "imageMaxCount", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "splitFileInd", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "dynAssocName", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "uuid", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "prevUuid", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "dynControlAttrList", arial10BoldFormat));

		sheet.addCell(new Label(col++, row, "xmlAttrProfileName", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "xmlAttrFmtAttrName", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "xmlAttrColumnPosition",
				arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "xmlAttrColumnType", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "xmlAttrColumnAlias", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "xmlAttrImageContextName",
				arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "xmlAttrImageContextPriority",
				arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "xmlAttrImageTypeName",
				arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "xmlAttrAttrTypeInd", arial10BoldFormat));

		sheet.addCell(new Label(col++, row, "codeSetNodeValue", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "defaultRootInd", arial10BoldFormat));

		sheet.addCell(new Label(col++, row, "styleMapName", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "extendedNodeValue", arial10BoldFormat));

		sheet.addCell(new Label(col++, row, "elementName", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "elementDisplayName", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "elementFormula", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "sqlFormula", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "formulaInd", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "dataRequiredInd", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "seqNum", arial10BoldFormat));
		sheet.addCell(new Label(col++, row, "iconPriorityList", arial10BoldFormat));
		// Starting here we've gotta do hierarchical data
		BpubContextMapRep pubContextMapRep = null;

		boolean hasPubContextMapRepsFlag = true;
		if (pubContext.getBpubContextMapReps() != null && pubContext.getBpubContextMapReps().size() > 0) {
			Iterator<BpubContextMapRep> pubContextMapRepsIterator = pubContext.getBpubContextMapReps().iterator();
			while (pubContextMapRepsIterator.hasNext()) {

				pubContextMapRep = pubContextMapRepsIterator.next();
				Set<BpubXmlAttr> pubXmlAttrSet = pubContextMapRep.getBpubXmlAttrs();
				Iterator<BpubXmlAttr> xmlAttrSetIterator = null;
				BpubXmlAttr curXmlAttr = null;
				// Attributes with no link relation belong to the root repository. They are written
				// before any link-relation rows of the same rep.
				ArrayList<BpubXmlAttr> rootRepoXmlAttrList = new ArrayList<BpubXmlAttr>();
				// One counter per rep, shared by its root attributes and all of its link-relation
				// attributes. It restarts at 0 for the next rep. Rows with no XML attribute get
				// null instead.
				AtomicInteger columnPosIndex = new AtomicInteger(0);
				if (pubXmlAttrSet != null && pubXmlAttrSet.size() > 0) {
					xmlAttrSetIterator = pubXmlAttrSet.iterator();

					while (xmlAttrSetIterator.hasNext()) {
						curXmlAttr = xmlAttrSetIterator.next();
						if (curXmlAttr.getBpubCmRepLinkrel() == null) {
							rootRepoXmlAttrList.add(curXmlAttr);
						}
					}


				}
				if (rootRepoXmlAttrList.size() > 0) {
					xmlAttrSetIterator = rootRepoXmlAttrList.iterator();
					while (xmlAttrSetIterator.hasNext()) {
						++row;
						col = 0;
						curXmlAttr = xmlAttrSetIterator.next();
						doExportPubContextDetailInfoToXls(pubContext, pubContextMapRep, null, curXmlAttr, null, null,
								pubEngine, col, row, sheet, itemStateIdToNameMap, columnPosIndex);
					}
				} else {


					++row;
					col = 0;

					doExportPubContextDetailInfoToXls(pubContext, pubContextMapRep, null, null, null, null,
							pubEngine, col, row, sheet, itemStateIdToNameMap, null);
				}

				if (pubContextMapRep.getBpubCmRepLinkrels() != null && pubContextMapRep.getBpubCmRepLinkrels().size() > 0) {
					BpubCmRepLinkrel pubCmRepLinkrel = null;
					Iterator<BpubCmRepLinkrel> pubCmRepLinkrelsIterator = pubContextMapRep.getBpubCmRepLinkrels().iterator();
					while (pubCmRepLinkrelsIterator.hasNext()) {
						pubCmRepLinkrel = pubCmRepLinkrelsIterator.next();
						pubXmlAttrSet = pubCmRepLinkrel.getBpubXmlAttrs();
						xmlAttrSetIterator = null;
						curXmlAttr = null;
						if (pubXmlAttrSet != null && pubXmlAttrSet.size() > 0) {
							xmlAttrSetIterator = pubXmlAttrSet.iterator();
							curXmlAttr = null;

							while (xmlAttrSetIterator.hasNext()) {
								++row;
								col = 0;
								curXmlAttr = xmlAttrSetIterator.next();
								doExportPubContextDetailInfoToXls(pubContext, pubContextMapRep, pubCmRepLinkrel, curXmlAttr, null, null,
										pubEngine, col, row, sheet, itemStateIdToNameMap, columnPosIndex);
							}


						} else {

							++row;
							col = 0;

							doExportPubContextDetailInfoToXls(pubContext, pubContextMapRep, pubCmRepLinkrel, null, null, null,
									pubEngine, col, row, sheet, itemStateIdToNameMap, null);
						}
					}
				}

			}
		} else {
			// Used further down, so that a context with neither reps nor mappings still gets a
			// single row.
			hasPubContextMapRepsFlag = false;
		}

		//  OK last thing is get and write the mapping data
		//		  this will be already merged in the other data which essentially repeats

		ArrayList<BpubContextMapping> pcMappingList = null;
		// A failure here, including a cast failure if the facade returns another list type, is
		// printed. The list then stays null, and the mapping section is skipped.
		try {
			pcMappingList = (ArrayList) PubFacade.getInstance().getPubContextMappingList(pubContext, false, bsession);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (pcMappingList != null && pcMappingList.size() > 0) {


			// Details are fetched for 200 mappings at a time rather than one by one. With 450
			// mappings, the fetches happen at pos 200, 400 and 450. The pos == totalNum test
			// flushes the last partial batch.
			int batchSize = 200;
			int pos = 0;
			int totalNum = pcMappingList.size();
			HashMap<Long, ArrayList<BpubMappingDetail>> pcMappingIdToDetailListMap = new HashMap<Long, ArrayList<BpubMappingDetail>>();
			Iterator<BpubContextMapping> iterator = pcMappingList.iterator();
			BpubContextMapping pcMapping = null;
			BpubMappingDetail pubMappingDetail = null;
			BstyleMap styleMap = null;
			String styleMapName = null;
			ArrayList<BpubContextMapping> tmpMapingList = new ArrayList<BpubContextMapping>();
			HashMap<String,HashMap<Long,BdesignElement>> styleMapNameToDesignElementMapMap = new HashMap<String,HashMap<Long,BdesignElement>>();
			HashMap<Long,BdesignElement> designElementMap = null;
			while (iterator.hasNext()) {

				pcMapping = iterator.next();
				tmpMapingList.add(pcMapping);
				pos++;

				// process it as specified by batchsize
				if ((pos % batchSize != 0) && (pos != totalNum)) {
					continue;
				}

				try {
					pcMappingIdToDetailListMap = PubFacade.getInstance().getPubContextMappingIdToDetailListMap(tmpMapingList, bsession);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				Iterator<BpubContextMapping> mappingInfoIterator = tmpMapingList.iterator();
				BpubContextMapping pubContextMapping = null;

				while (mappingInfoIterator.hasNext()) {
					pubContextMapping = mappingInfoIterator.next();
					ArrayList<BpubMappingDetail> pubMappingDetailList = pcMappingIdToDetailListMap.get(pubContextMapping.getPubContextMappingId());
					// Reset for every mapping, so a mapping without a style map never reuses the
					// previous mapping's design elements.
					designElementMap = null;
					styleMap = pubContextMapping.getBstyleMap();
					styleMapName = "";
					if (styleMap != null) {
						styleMapName = styleMap.getName();
						// The cache is keyed by style map name. The empty map is cached before
						// loading, so if loading fails it stays empty for that name and is not
						// retried.
						designElementMap = styleMapNameToDesignElementMapMap.get(styleMapName);
						if (designElementMap == null) {
							designElementMap = new HashMap<Long,BdesignElement>();
							styleMapNameToDesignElementMapMap.put(styleMapName, designElementMap);
							try {
								styleMap = PubFacade.getInstance().getStyleMap(styleMap.getStyleMapId(), this.bsession);
								BdesignElement deObj = null;
								Iterator<BdesignElement> iter = styleMap.getBdesignElements().iterator();
								while (iter.hasNext()) {
									deObj = iter.next();
									designElementMap.put(deObj.getDesignElementId(), deObj);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}								
						}
					}
					// An empty map makes the size test below false, so no blank details are added.
					if (designElementMap == null) {
						designElementMap = new HashMap<Long,BdesignElement>();
					}
					if (pubMappingDetailList != null && pubMappingDetailList.size() > 0) {

						// This must run before the iterator below is created. It appends to the
						// same ArrayList, and appending during iteration would throw
						// ConcurrentModificationException.
						if (pubMappingDetailList.size() < designElementMap.size()) {
							addMissingEmptyElementDetailMapping(pubContext, pubContextMapping, pubMappingDetailList, designElementMap, this.bsession);
						}


						Iterator<BpubMappingDetail> mappingDetailIterator = pubMappingDetailList.iterator();
						while (mappingDetailIterator.hasNext()) {

							pubMappingDetail = mappingDetailIterator.next();

							++row;
							col = 0;

							doExportPubContextDetailInfoToXls(pubContext, null, null, null, pubContextMapping,
									pubMappingDetail, pubEngine, col, row, sheet, itemStateIdToNameMap, null);

						}

					} else {
						// A mapping with no details still gets one row.
						++row;
						col = 0;

						doExportPubContextDetailInfoToXls(pubContext, null, null, null, pubContextMapping, null,
								pubEngine, col, row, sheet, itemStateIdToNameMap, null);

					}



				}
				// Start a fresh batch. The mappings already exported are not fetched again.
				tmpMapingList = new ArrayList<BpubContextMapping>();
			}

		} else if (!hasPubContextMapRepsFlag) {// otherwise if no Reps, nor Mappings, then just write the thing

			++row;
			col = 0;
			doExportPubContextDetailInfoToXls(pubContext, null, null, null, null, null, pubEngine, col, row, sheet,
					itemStateIdToNameMap, null);

		}

	}

	/**
	 * Reads a field declared directly on the object's runtime class. Inherited fields are not
	 * searched, so they throw NoSuchFieldException.
	 */
	public Object getPrivateAttribute(Object containingClass, String fieldToGet) throws NoSuchFieldException, IllegalAccessException {
		 Field declaredField = containingClass.getClass().getDeclaredField(fieldToGet);
		 declaredField.setAccessible(true);
		 Object get = declaredField.get(containingClass);
		 return get;
	}

	/**
	 * Deletes the temp file behind each streamed sheet by reading POI's private _writer and _fd
	 * fields. This depends on those field names; if either is missing, NoSuchFieldException
	 * propagates. Sheets that are not SXSSFSheet are skipped.
	 */
	public void deleteSXSSFTempFiles( SXSSFWorkbook workbook ) throws NoSuchFieldException, IllegalAccessException {
	     int numberOfSheets = workbook.getNumberOfSheets();
	     for( int i = 0; i < numberOfSheets; i++ ) {
	         Sheet sheetAt = workbook.getSheetAt( i );
	         if( sheetAt instanceof SXSSFSheet ) {
	             SheetDataWriter sdw = (SheetDataWriter) getPrivateAttribute( sheetAt, "_writer" );
	             File f = (File) getPrivateAttribute( sdw, "_fd" );
	             try {
	            	 // File.delete reports failure by returning false, which is ignored. Any
	            	 // exception is swallowed, so cleanup never aborts the caller.
	            	 f.delete();
	             } catch (Exception e){
	            	 
	             }

	         }
	     }
	}	

	/**
	 * If the engine or the formula is null, the input is returned unchanged.
	 */
	private static String convertFormulaToDisplayName( CatalogPublishEngine pubEngine, String inFormula ) throws Exception {
		if (pubEngine != null && inFormula != null) {
			{
					return pubEngine.getDisplayFormula(inFormula);
			}
			
		} 
	
		return inFormula;
	}

	/**
	 * Appends a blank detail for every design element of the style map that has no detail yet. It
	 * then stores the mapping, but only if something was added. The caller's list is changed in
	 * place, so the new details are exported with the rest. Errors are printed and not thrown.
	 */
	private static void addMissingEmptyElementDetailMapping(BpubContext pubContext,
			BpubContextMapping pubContextMapping, ArrayList<BpubMappingDetail> pubMappingDetailList,
			HashMap<Long, BdesignElement> designElementMap, Bsession bsession) {

		// With no existing details, nothing is filled in. The caller writes a single row for such
		// mappings.
		if (pubMappingDetailList == null || pubMappingDetailList.size() <= 0)
			return;
		try {
			BpubMappingDetail pubMappingDetail = null;
			BdesignElement designElement = null;
			Iterator<BpubMappingDetail> mappingDetailIterator = pubMappingDetailList.iterator();
			if (pubMappingDetailList.size() < designElementMap.size()) {
				// Holds the design element ids that already have a detail. Details without a
				// design element are ignored.
				HashMap<Long, Long> mappedDeIdMap = new HashMap<Long, Long>();
				while (mappingDetailIterator.hasNext()) {
					pubMappingDetail = mappingDetailIterator.next();
					designElement = pubMappingDetail.getBdesignElement();
					if (designElement != null) {
						mappedDeIdMap.put(designElement.getDesignElementId(), designElement.getDesignElementId());
					}
				}
				Iterator<BdesignElement> deIter = designElementMap.values().iterator(); 
				boolean addedFlag = false;
				while (deIter.hasNext()) {
					designElement = deIter.next();
					if (mappedDeIdMap.get(designElement.getDesignElementId()) == null) {

						addedFlag = true;
						String newsqlFormula = null;
						Long newformulaInd = null;
						Long dataReqInd = null;
						// Blank name and display values, null formulas and indicators, and the
						// element's own sequence number.
						BpubMappingDetail newDetail = new BpubMappingDetail(designElement, pubContextMapping, "", 
								"", null, newsqlFormula, newformulaInd, dataReqInd, designElement.getElementSeqNum());

						pubMappingDetailList.add(newDetail);
					}
				}
				if (addedFlag) {
					// we'll try storing it
					try {
						PubFacade.getInstance().storePubContextMapping(pubContext, pubContextMapping, pubMappingDetailList, bsession);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
