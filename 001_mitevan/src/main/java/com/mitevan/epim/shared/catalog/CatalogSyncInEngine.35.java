package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BassocGroup;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.ImportTemplateCacheObject;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.XMLUtils;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CatalogSyncInEngine {
  protected static EnvironmentManager env =EnvironmentManager.getInstance();
  protected static EPIMLogger logger = CatalogSyncInEngine.logManager.getLogger("com.mitevan.epim.io");
  protected static JobsFacade jobsFacade = JobsFacade.getNewInstance();
  protected static ProfileFacade profileFacade = ProfileFacade.getNewInstance();
  
  protected Bsession bsession = null;
  protected PrintWriter logFileWriter = null;
      
 
  // SAX handler that collects record values and writes each record as a row through its insert statement
  private class XMLHandler extends DefaultHandler {

    private HashMap<String ,HashMap<String, String>> rowValues = null;
    private HashMap<String, TableColumnInfo> linkRelTableMap = null;
    private HashMap<String, Long>currentRecordNumMap = null;
    private HashMap<String, ICDNodeObj> lrICDNodeMap = null;
    private ImportOptionsObj importOptions = null;
    private HashMap<String, Blanguage> languageExtMap = null;
    private HashMap<String, ArrayList<String>> assocGroupMap = null;
    boolean  multiLangAttr = false;
    boolean shouldScan = false;        
    boolean shouldScanHtmlControlChars = false;        
    boolean shouldScanXmlInvalidChars = false;   

    /**
     * This holds only record tags, with the innermost open record on top.
     */
    private Stack<Object> parentStack = new Stack<>();
    private String characters="";
    private String currentAttrName = null;
    private String currentMultiLangAttrName = null;
    private String currentLanguage = null;

    private String currentRecordTag = null;
    private String currentParentRecordTag = null;

    private String ROOT_TAG = "Root";
    private String DATA_MODEL_TAG = "dataModel";
    private String CATEGORY_ATTRS_TAG = "dynamicAttr";

    private boolean abort = false;
    private boolean isRootElement = false;
    private boolean isDataModelElement = false;
    private boolean isAssociationGroup = false;
    private boolean isCategoryAttrs = false;

    private long jobId =0;
    private long rowsInserted=0;
    private long rowsProcessed=0;
    private long totalRowsInserted=0;
    private long accumProcessedSize=0;
    /**
     * This must parse as a positive int. It is the divisor for progress updates and a factor of
     * the batch size. A missing or non-numeric value makes the constructor throw
     * NumberFormatException.
     */
    private int numRowsPerCommit = Integer.parseInt(env.getConfig("dsn.syncData.rows.per.plt.commit"));

    private PrintWriter logFileWriter = null;
    private Connection conn = null;
    private PreparedStatement siroSt = null;
    private PreparedStatement historyUpdateSt = null;
      

    public XMLHandler(Connection conn, 
                      PreparedStatement historyUpdSt,
                      PreparedStatement siroSt,
                      Long jobId,
                      HashMap<String, ICDNodeObj> lrICDNodeMap,
                      HashMap<String, TableColumnInfo> linkRelTableMap,
                      PrintWriter logFileWriter,
                      ImportOptionsObj importOptions) {

      // A null jobId throws NullPointerException on unboxing.
      this.jobId = jobId;
      this.conn = conn;
      this.rowValues = new HashMap<>();
      this.lrICDNodeMap =  lrICDNodeMap;
      this.currentRecordNumMap = new HashMap<>();
      this.siroSt = siroSt;
      this.historyUpdateSt = historyUpdSt;
      this.linkRelTableMap   = linkRelTableMap;
      this.logFileWriter = logFileWriter;
      this.importOptions = importOptions;
      this.languageExtMap = DataCacheManager.getLanguageExtHash();
      this.assocGroupMap = initAssocGroupMap(lrICDNodeMap);

      this.shouldScanHtmlControlChars = importOptions.getShouldScanHtmlControlChars();
      this.shouldScanXmlInvalidChars = importOptions.getShouldScanXmlInvalidChars();
      if (shouldScanHtmlControlChars || shouldScanXmlInvalidChars) {
        shouldScan=true;
      }
    }

    private HashMap<String, ArrayList<String>> initAssocGroupMap(HashMap<String, ICDNodeObj> lrICDNodeMap) {
      HashMap<String, ArrayList<String>> retMap = new HashMap<>();
      if (lrICDNodeMap != null) {
        Iterator<String> iter = lrICDNodeMap.keySet().iterator();
        while (iter.hasNext()) {
          String key = iter.next();
          ICDNodeObj nodeObj = lrICDNodeMap.get(key);
          BimportConfigDetail icd = nodeObj.getIcd();
          Long profileId = icd.getBmasterRepository().getBprofile().getProfileId();
          List<BassocGroup> agList = null;
          // If the group lookup fails for a node, that node's key is left out of the map. The
          // outer bsession is read at the time of construction.
          try {
            agList = profileFacade.getAssocGroupList(profileId, bsession);
          }
          catch (Exception ex) {
          }
          if (agList != null) {
            ArrayList<String> agNameList = new ArrayList<String>();
            Iterator<BassocGroup> agIter = agList.iterator();
            while (agIter.hasNext()) {
              BassocGroup ag = agIter.next();
              agNameList.add(ag.getName());
            }
            retMap.put(key, agNameList);
          }
        }
        return retMap;
      }
      else {
        return retMap;
      }
    }
    private Long getRecordNum(String nodeName) {
      // This returns 0 for a tag that has not been seen yet, which the parent lookup reads as "no
      // parent".
      Long retValue = new Long(0);
      Long lastRecordNum = currentRecordNumMap.get(nodeName);
      if (lastRecordNum != null) {
        retValue=lastRecordNum;
      }
      return retValue;
    }
    /**
     * This is the number the next record of this tag will get, one past the last one used. It does
     * not store it.
     */
    private Long getNextRecordNum(String nodeName) {
      Long retValue = new Long(1);
      Long lastRecordNum = currentRecordNumMap.get(nodeName);
      if (lastRecordNum != null) {
        retValue=new Long(lastRecordNum.longValue() +1);
      }
      return retValue;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
       if(name.equalsIgnoreCase(DATA_MODEL_TAG)) {
         isDataModelElement = true;
         return;
       }
       if(name.equalsIgnoreCase(ROOT_TAG)) {
         isRootElement = true;
         return;
       }
       if(name.equalsIgnoreCase(CATEGORY_ATTRS_TAG)) {
         isCategoryAttrs = true;
         // There is one category-attribute map per record tag. It is replaced each time a
         // dynamicAttr element opens, so it must follow the record's start tag.
         rowValues.put(this.currentRecordTag+"_CategoryAttrs",new HashMap<String, String>());
         return;
       }
       // Everything inside dataModel is skipped here and in characters().
       if (!isDataModelElement) {
         ICDNodeObj aNode = lrICDNodeMap.get(name);
         if (aNode != null) {
           // Record numbers are counted per tag and start at 1, so the third <Item> gets 3.
           currentRecordNumMap.put(name, getNextRecordNum(name));
           currentRecordTag = name;
           parentStack.push(currentRecordTag);
           rowValues.put(name,new HashMap<String, String>());
         }
         else if (!multiLangAttr) {
           currentAttrName = name;
           int length = attributes.getLength();
           String attrName = null;
           String attrValue = null;
           for(int i = 0; i < length; i++) {
             attrName = attributes.getQName(i);
             attrValue = attributes.getValue(i);

             // Only mLang="1" starts multi-language mode. Until the attribute element closes,
             // child elements are read as language values rather than new attributes.
             if (attrName.equalsIgnoreCase("mLang" ) && attrValue.equals("1")){
               multiLangAttr = true;
               currentMultiLangAttrName = currentAttrName;  // save this in case there are repeats
            }
          }
         }
         else {
           currentAttrName = name;
           // Inside a multi-language attribute, the language is taken from the first XML attribute
           // of each child element, whatever its name.
           currentLanguage = attributes.getValue(0);
         }
         characters = "";
       }
    }

    private boolean isDefaultLanguage(String currentLanguage){
      boolean retVal = false;
      Blanguage lang = this.languageExtMap.get(currentLanguage);
      if (lang != null && lang.getDefaultInd() != null  && lang.getDefaultInd().intValue()==1)
        retVal=true;

      return retVal;
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
       if(name.equals(DATA_MODEL_TAG)) {
         isDataModelElement = false;
         return;
       }
       if(name.equalsIgnoreCase(CATEGORY_ATTRS_TAG)) {
         isCategoryAttrs = false;
         return;
       }
       if(name.equals(ROOT_TAG)) {
         isRootElement = false;
         return;
       }

       if (!isDataModelElement) {

         if (!name.equals(currentRecordTag)) {
           HashMap<String, String>  thisRow = rowValues.get(currentRecordTag); 
           if(isCategoryAttrs) {
             thisRow = rowValues.get(currentRecordTag+"_CategoryAttrs");
           }
           if (multiLangAttr) {
              // MLangAttrs - the default language value goes into the plain column and every
              // language value also into a named column based on language, for instance
              // SHORT_DESCRIPTION
              // _ML_en_short_description
              // _ML_fr_short_description
              //
             if (!name.equalsIgnoreCase("value")) {
               // Any closing tag other than "value" ends multi-language mode; normally this is the
               // closing tag of the attribute itself. No value is stored for that tag.
               multiLangAttr = false;
               currentMultiLangAttrName = null;
             }
             else {
               // only the default language is set in the default position (for instance SHORT_DESCRIPTION)

               String key = currentMultiLangAttrName;
               // An extension missing from the language map, or one whose default indicator is not
               // 1, only reaches the _ML_ column.
               if (isDefaultLanguage(this.currentLanguage)){
                 addToRow(thisRow,key, characters);
               }
              // Every language value also goes into its own column. For example, language "fr" on
              // SHORT_DESCRIPTION gives the key "_ML_fr_SHORT_DESCRIPTION".
              String key2 = "_ML_"+currentLanguage+"_" + key;
              addToRow(thisRow,key2, characters);
             }
          }
          else {
            // repeat handled in addToRow method
            addToRow(thisRow,currentAttrName,characters); 
            
          }
         }
         else if (name.equals(currentRecordTag)) {
           // The pop must come before processXMLDataRow so that the top of the stack is the
           // enclosing record; its current number becomes this row's parent id. currentRecordTag
           // still names the closing record until it is reset below.
           parentStack.pop();
           Long currentRowNum = getRecordNum(currentRecordTag);
           processXMLDataRow(currentRowNum);
           currentRecordTag = getCurrentRecordTagFromParentStack();
           abort=false;
           try {
             abort = jobsFacade.checkAbortStatus(this.jobId );
           }
           catch(Exception ex){

           }
           // The abort status is checked after every record. Throwing stops the parse, and a
           // failed check counts as not aborted.
           if(abort) {
             throw new SAXException();
           }
         }
       }
    }
    private String getRepeatSeparator (TableColumnInfo tci){
      String retValue = null;
      if (tci.getRepeatableColNames() != null){
        if(this.multiLangAttr) {
          // While in multi-language mode, repeats are looked up by the saved attribute name. The
          // current element name is then "value".
          retValue=(String) tci.getRepeatableColNames().get(currentMultiLangAttrName);
        }
        else {
          retValue=(String) tci.getRepeatableColNames().get(currentAttrName);
        }
      }
      return retValue;
    }
    private void addToRow(HashMap<String, String>  thisRow,String key,  String value) {
        TableColumnInfo tci = this.linkRelTableMap.get(currentRecordTag);
        // Values for a record tag with no table info are dropped.
        if ( tci != null ) {  

          String repeatSeparator = getRepeatSeparator(tci);
          String currentValue="";
          if(repeatSeparator != null){
            currentValue = thisRow.get(key);
            if (currentValue != null && currentValue.length()>0) {
              // Repeats are joined with the configured separator, for example "a" then "b" with
              // "|" gives "a|b". An empty earlier value counts as absent, so there is no leading
              // separator.
              thisRow.put(key, currentValue+repeatSeparator+value);
            }
            else {
              thisRow.put(key, value);
            }
          }
          else {
            // With no separator the attribute is not repeatable, and a later occurrence replaces
            // the earlier one.
            thisRow.put(key, value);
          }
        }
    }

    private String getCurrentRecordTagFromParentStack() {

      if(!(parentStack.empty())) {
        return (String) parentStack.peek();
      }
      return null;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {

      if (!isDataModelElement) {

        // SAX may split one text node over several calls, so the chunks are joined. The buffer is
        // cleared at each element start outside the data model.
        characters += new String(ch, start, length); 
      }
    }


    private String getParentTag(){

      String parentTag=null;
      if (parentStack.size()>0){
        parentTag = (String)parentStack.peek();
      }
      return parentTag;
    }

    private long getParentRecordNum(){
      long retValue = 0;;
      String parentTag = getParentTag();
      if (parentTag != null ){
        retValue = getRecordNum(parentTag);
      }
      return retValue;
    }

    /**
     * A null or empty map gives "", not null. Keys are written as element names as they stand, so
     * they must be valid XML names. Only values pass through XMLUtils.parseString. For example,
     * {COLOR=red} gives <root><COLOR>red</COLOR></root>.
     */
    private String composeDynamicAttrValues(HashMap<String, String> dynAttrValues)  throws Exception {
      StringBuffer retValue =  new StringBuffer();
      if(dynAttrValues != null && dynAttrValues.size() > 0) {
        retValue.append("<root>");
        for ( Map.Entry<String, String> entry : dynAttrValues.entrySet()) {
          retValue.append("<");
          retValue.append(entry.getKey());
          retValue.append(">");
          retValue.append(XMLUtils.parseString(entry.getValue()));
          retValue.append("</");
          retValue.append(entry.getKey());
          retValue.append(">");

        }
        retValue.append("</root>");
      }
      return retValue.toString();
    }
    private void setStatementParameters( long rowNum, TableColumnInfo tci) throws Exception  {
      PreparedStatement st = tci.getInsertStatement();

      HashMap<String, String>  thisRow = rowValues.get(currentRecordTag);
      HashMap<String, String > columnFnameNameMap = tci.getColumnFnameNameMap();
      HashMap<String, Long> columnNamePositionMap = tci.getColumnNamePositionMap();
      Iterator<String> colIter;
      String colName, fName, value;
      Long position;
      // The position map must hold "src1" and "src2", or the intValue call throws
      // NullPointerException. Every row gets src1 = 1 and src2 = 0.
      int src1Position = columnNamePositionMap.get("src1").intValue();
      int src2Position = columnNamePositionMap.get("src2").intValue();

      String dynAttrValues = null;
      if (tci.getHasDynamicAttrs()) {
        dynAttrValues = this.composeDynamicAttrValues(rowValues.get(currentRecordTag+"_CategoryAttrs"));
      }

      Long currentRowNum = getRecordNum(currentRecordTag);
      st.setLong(1,currentRowNum);

      // A top-level record has an empty stack, so getParentRecordNum returns 0 and the parent
      // column is set to NULL rather than 0.
      long parentId = getParentRecordNum();
      if (parentId > 0) {
        st.setLong(2, parentId);
      }
      else {
        st.setNull(2,java.sql.Types.BIGINT);
      }
     // src1, src2
      st.setLong(src1Position, 1);
      st.setLong(src2Position, 0);


      colIter = tci.getColumnNameList().iterator();

      while(colIter.hasNext()) {

        fName = colIter.next();

        if (!fName.equals("src1") && !fName.equals("src2")) {

          colName = columnFnameNameMap.get(fName);
          String srcColName = (String) tci.getColFnameSourceNameMap().getIfPresent(fName);
          // The value is looked up by mapped column name first, then by source name. If both are
          // absent, an empty string is bound, never NULL.
          value = thisRow.get(colName);
          if (value == null) {
            value = thisRow.get(srcColName);
          }
          position = columnNamePositionMap.get(colName);
          if (value == null)
            value="";
          String val2 = value;
          // When either scan option is on, each value is replaced by its scanned form, and
          // stripped characters are logged with the old and new value.
          if(shouldScan) {
            HashMap<Long, String> invalidChars =  new HashMap<>();
            HashMap<String, String> cleanMap =  new HashMap<>();
            val2=EPIMUtility.scanForInvalidChars(value,shouldScanHtmlControlChars, shouldScanXmlInvalidChars,invalidChars);
            if (invalidChars  !=null && invalidChars.size() > 0) {
              logger.log(Level.SEVERE, "Column "+colName+" has invalid characters - they have been stripped.  oldValue[ " + value + "]  newValue["+ val2 +"]");
            }
          }
          value = val2;
          st.setString(position.intValue(), value);
        }
      }
      if(tci.getHasDynamicAttrs()) {
        position = columnNamePositionMap.get("DynamicAttrs");
        if (position != null) {
          if (dynAttrValues == null) {
            st.setNull(position.intValue(), java.sql.Types.NVARCHAR);
          }
          else {
            st.setString(position.intValue(), dynAttrValues);
          }
        }
      }
    }

    private void processXMLDataRow(long curRowNum) {

      PreparedStatement st;
      try{
        TableColumnInfo tci = linkRelTableMap.get(currentRecordTag);
        st = tci.getInsertStatement();
        rowsProcessed++;
        accumProcessedSize+=100;
        // Every numRowsPerCommit rows, the job history gets the running size, which grows by 100
        // per row. For example, with 500 rows per commit it is written as 50000, then 100000.
        if(rowsProcessed % numRowsPerCommit == 0) {
          historyUpdateSt.setLong(1, accumProcessedSize);

          historyUpdateSt.setLong(2, jobId);
          historyUpdateSt.execute();
          conn.commit();
        }
        try {
          setStatementParameters( curRowNum, tci);

          st.addBatch();
          rowsInserted++;
          tci.incrementRowsInserted();
          // Each table keeps its own counter, so each insert batch is sent on its own. For
          // example, 500 rows per commit sends a batch every 75000 rows of that table. Rows below
          // the threshold stay queued in the statement's batch, and a commit does not send them.
          if (tci.getRowsInserted() >= (numRowsPerCommit*150)) {
            st.executeBatch();
            conn.commit();
            tci.setRowsInserted(0L);
          }
        }
        catch(SQLException e){
          writeLog(logFileWriter, env.getMessage("jobs.facade.error.syncIn.pltLoadError1") + totalRowsInserted);
          writeLog(logFileWriter, env.getMessage("jobs.facade.error.syncIn.pltLoadError2") + e.getMessage());

        }
        // This commits after every row, whether or not the row's parameters were set.
        conn.commit();
      }
      catch(Exception ex){
      }
    }
  }    

  private class JsonNode {
    String nodeName ="";
    HashMap<String, JsonRecord> recordList = null;
  }
  private class JsonNodeStatus {
    String nodeName ="";
    ArrayList<JsonRecordStatus> recordList = null;
  }

  private class JSONHandler {

    private Connection conn = null;  

    private RepositoryItemFacade rif = RepositoryItemFacade.getNewInstance();
    private RepositoryDataFacade rdf = RepositoryDataFacade.getNewInstance();
    private RepositoryLinkFacade rlf = RepositoryLinkFacade.getNewInstance();
    private BimportConfig importConfig = null;
    private ImportOptionsObj importOptions = null;
    private CustomDbConnection customConnection = null;
    private HashMap<Long, ICDNodeObj> icdOrderMap = null;
    private HashMap<String, String> autoSequenceMap = null;
    private HashMap<String, JsonNode> nodeValuesMap = new HashMap<String, JsonNode>();
    private HashMap<String, String> langsToImportMap = null;
    private HashMap<String, ICDNodeObj> lrICDNodeMap = null;
    private HashMap<Long, String> autoGenColNameMap = null;
    private HashMap<String, Long> currentRecordNumMap = null;
    private HashMap<String, Blanguage> languageExtMap = null;
    private HashMap<String, JsonNodeStatus> nodeStatusMap = new HashMap<String, JsonNodeStatus>();
    private HashMap<Long, BimportConfigDetail> icdIdIcdMap = null;
    private HashMap<String, TableColumnInfo> linkRelTableMap  = null;
    
    private String  rootNodeName = "";
    private String  defaultLangExt="en";

    private String currentAttrName = null;

    private String currentRecordTag = null;

    private long accumProcessedSize=0;

    private JsonNodeStatus rootNodeStatus = new JsonNodeStatus();
    private BmasterRepository rootRepository = null;

    Long damLinkRepoId = null;
    Long damLinkParentRepoId = null;
    String damLinkExtraWhere = null;
    String damLinkRepoIdFname = null;
    String damLinkRepoNameFname = null;
    String damLinkParentRepoName = null;

    private String linkTag = "l";
    private String recordTag = "r";
    private String codeSetTag = "c";
    private String senderUIDTag="Sender_UID";

    private String errSectionTag="e";
    private String dataSectionTag="d";
    private String stateSectionTag="t";
    private String catDataSectionTag="x";

    private boolean  useItemId = false;
    private String PK_1_TOKEN = "_PK1_";
    private String PK_2_TOKEN = "_PK2_";
    private String PK_3_TOKEN = "_PK3_";
    private String PK_4_TOKEN = "_PK4_";
    private String PK_5_TOKEN = "_PK5_";
    private long   PK_CACHE_SIZE = 5000000;
    Cache<String,String> pkCache = null;

    int numInserts=0;
    int numUpdates=0;

    PreparedStatement savedSetSt = null;      
    public JSONHandler(BimportConfig importConfig, 
                       ImportTemplateCacheObject itco, 
                       ImportOptionsObj importOptions) {

      CatalogSyncInEngine.logger.log(Level.FINE, "enter ");
      this.icdOrderMap = itco.getIcdOrderMap();
      this.icdIdIcdMap = itco.getIcdIdIcdMap();
      this.importConfig = importConfig;
      this.lrICDNodeMap = itco.getLrICDNodeMap();
      this.importOptions = importOptions;
      this.languageExtMap = DataCacheManager.getLanguageExtHash();
      this.autoSequenceMap = itco.getAutoSequenceMap();
      this.linkRelTableMap = itco.getLinkRelTableMap();
      this.langsToImportMap = new HashMap<>();
      this.autoGenColNameMap = itco.getAutoGenColNameMap();
      this.currentRecordNumMap = new HashMap<>();

      setupDAMLinkRepoInfo();

      try {
        BimportConfigDetail anIcd = getFirstImportConfigDetailToProcess(importConfig, this.icdOrderMap);
        this.rootRepository= anIcd.getBmasterRepository();
      }
      catch (Exception e) {
        // On failure rootRepository stays null and construction goes on.
        CatalogSyncInEngine.logger.log(Level.SEVERE, env.getMessageByLocale("catalog.syncInJson.error.invalidTemplate", bsession)); 
      }

      if (importOptions.getLanguageList()!= null && importOptions.getLanguageList().size()>0) {
        Iterator<String> iter = importOptions.getLanguageList().iterator();
        while (iter.hasNext()) {
          String ext = iter.next();
          langsToImportMap.put(ext, ext);
        }
      }
      // The default extension is always added, so "en" is imported even when the option's list
      // leaves it out.
      langsToImportMap.put(defaultLangExt, defaultLangExt); // always import default language

      this.useItemId = importOptions.getUseGivenItemIdForUpdate();
      // The cache is bounded at PK_CACHE_SIZE entries, so Caffeine evicts entries beyond
      // 5,000,000.
      pkCache = Caffeine.newBuilder().maximumSize(PK_CACHE_SIZE).initialCapacity(1000).build();

      CatalogSyncInEngine.logger.log(Level.FINE, "exit ");

    }

  }

}
