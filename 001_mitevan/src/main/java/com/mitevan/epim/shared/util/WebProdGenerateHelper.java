/*
 * Creates web product items from one master product or web product item, either by splitting its
 * repeatable variant values into every value combination or by cloning it a set number of times,
 * and then queues a split/clone job over the items it touched. The constructor reads two server
 * properties, loads the item and its repository, resolves the link relationships to the web
 * product, option type and option repositories, and caches the item's variant values. Any failed
 * step sets initFlag to false. cloneRecordByCount and splitRecord are the public entry points.
 * Each one checks the function type and initFlag, does its work through the private loaders and
 * generators, and always ends by calling clear, which drops the loaded state. New web product
 * items are tied to the loaded option type records through middle-repository items. The job is
 * built by makeJob from a saved set of the created or updated item ids.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.webservice.SearchCondition;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class WebProdGenerateHelper {  
  /**
   * A static logger shared by all instances. Fine-level messages trace paging and generated keys,
   * and severe-level messages record setup gaps such as missing links or attributes.
   */
  protected static EPIMLogger appLogger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade"); 
  private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
  
  /**
   * The session passed to every facade call. clear sets it to null, so the methods that use it
   * only work between construction and the end of an entry point.
   */
  private Bsession bsession = null;
  //10 for master product, 11 for web product
  private long repoTypeCode = 0;
  /**
   * The item the action starts from. It is loaded in the constructor and given its repository's
   * format attribute map, which getDataByFormatAttrName needs before it can resolve values by
   * attribute name.
   */
  private CustomRepositoryItem crItem = null;  
  //variant attribute name list, sorted
  private ArrayList<String> varAttrNameList = new ArrayList<String>();
  //use index as key, then select the based on index
  private ArrayList<HashMap> varAttrIndexNameBeanList = new ArrayList<HashMap>();  
  //attrnames and corresponding origin value pair
  private HashMap<String, String> varAttrNameToOrigValMap = new HashMap<String, String>();
  /**
   * Maps each variant attribute name to its original value split into parts. A repeatable
   * attribute is split on its repeat separator and any other attribute becomes a one-element
   * array. Split rows and clone counts are both built from these arrays.
   */
  private HashMap<String, String[]> varAttrNameToOrigValArrayMap = new HashMap<String, String[]>();

  
  //repository links(based on the item, provide one link to repositories)    
  private BlinkRelationship masterProdToWebProdLink = null;  
  /**
   * Set only for a web product root repository, together with optionTypeToMidMasterOptionTypeLink.
   * The pair leads from the current item to a middle repository and from there to the option type
   * records.
   */
  private BlinkRelationship masterProdToMidMasterOptionTypeLink = null;
  private BlinkRelationship optionTypeToMidMasterOptionTypeLink = null;
  private BlinkRelationship webProdToMidWebOptionTypeLink = null;
  private BlinkRelationship optionTypeToMidWebOptionTypeLink = null;
  /**
   * Together with optionToMidWebOptionLink, this describes the path from a web product to option
   * records. loadWebProdNeededLinks fails when either link is missing, and makeJob writes this
   * link's id into the job data.
   */
  private BlinkRelationship webProdToMidWebOptionLink = null;
  private BlinkRelationship optionToMidWebOptionLink = null;
     
  //option type record list for current selected record item
  private ArrayList<CustomRepositoryItem> optionTypeRecordList = new ArrayList<CustomRepositoryItem>();
  //use index as key, then select the based on index
  private ArrayList<HashMap> optionTypeIndexNameBeanList = new ArrayList<HashMap>(); 
  //selected option type index list
  private ArrayList<String> selOptionTypeIndexList = new ArrayList<String>();   
  
  /*list of selected  web product repository attribute names*/ 
  private ArrayList<String> selAttrNameList = new ArrayList<String>();//list of selected attribute names, ordered for web generatation
  /**
   * Gives fast membership tests for selAttrNameList and drops duplicate names. The stored value is
   * always "1", so only whether a key is present matters.
   */
  private HashMap<String, String> selAttrNameMap = new HashMap<String, String>();//Used to check if attribute is in the string selAttrNameList 
  /**
   * Holds the variant names that were not selected, in the sorted order of varAttrNameList. Their
   * values, joined in that order, form the tail of the combination keys built by
   * getRestVariantAttrsValCombKey.
   */
  private ArrayList<String> restVariantAttrNameList = new ArrayList<String>();//list of rest variant attributes
  
  /**
   * Found only in root mode, as the attribute whose special function indicator is 71. Its value is
   * used as the starting description for web product items created from the master product.
   */
  private BformatAttr masterProductDescAttr = null;
  
  //web product and web option repository for webData generate that using clone, splitAndClone type
  private MasterRepositoryObject webProdRepoObj = null;
  /**
   * Holds every web product attribute, keyed by format attribute id. It is attached to each web
   * product item so that name lookups work, and it turns an "F_" key back into its attribute.
   */
  private HashMap<Long, BformatAttr> webProdAllAttrIdToObjMap = null;
  /**
   * Maps a web product attribute name to its system key "F_" plus the attribute id. The value maps
   * passed to EpimCustomHelper.createItem are keyed in this form.
   */
  private HashMap<String, String> webProdAttrNAmeToSysIdMap = null; 
  /**
   * The web product attribute with special function indicator 72. It is optional: when it is
   * missing the constructor only logs, and the generators skip writing a description.
   */
  private BformatAttr webProdDescFmtAttr = null;
  
  /**
   * Required. The constructor sets initFlag to false when this attribute or
   * webProdSplitCloneAttrsAttr is missing. Each split or clone appends its action name to the JSON
   * array that this attribute holds.
   */
  private BformatAttr webProdSplitCloneActionAttr = null;//single line text, JSON string that specifies the split&clone action
  private BformatAttr webProdSplitCloneAttrsAttr = null;//single line text, JSON string that specifies the split&clone attr names
  /**
   * Optional, with special function indicator 76. When present, its value on an existing web
   * product item fills the second column of that item's split display row. When absent, that
   * column is an empty string.
   */
  private BformatAttr webProdSplitCloneTraceAttr = null; //trace of webProduct file relationship
  
  /**
   * Each row holds one single-entry map per selected attribute, in selAttrNameList order. Values
   * S|M for Size and Red|Blue for Color give four rows, in the order (S,Red), (M,Red), (S,Blue),
   * (M,Blue).
   */
  private ArrayList<ArrayList<HashMap<String, String>>> splitedWebProdAttrNameToValListList = new ArrayList<ArrayList<HashMap<String, String>>>();//row based.,list of rows of map of attrname and value pair
  /**
   * Filled by the scans of existing web product items. After a split scan the keys are item ids.
   * After a clone scan the keys are a running match count 0, 1, 2 and so on, and
   * doClone_Deprecated looks items up by that count.
   */
  private HashMap<Long, CustomRepositoryItem> webProdExistingMatchedRecodeRowNumToItemMap = null;
  private HashMap<Long, CustomRepositoryItem> webProdExistingNotMatchedRecodeRowNumToItemMap = null;
  
  //first column is the "row_" position or the webProd itemId
  ArrayList<ArrayList<String>> displaySplitItemDataRowList = new ArrayList <ArrayList<String>>();
  
  /*list of selected clone option type attribute names and values pair*/
  private HashMap<String, String> selCloneVattrNameToValMap = new HashMap<String, String>();
  /**
   * The product of the value counts of the selected clone attributes. For example, three Color
   * values and two Size values give 6. It stays 0 when nothing is selected.
   */
  private long totalCloneNum = 0;
  
  /*input link info for auto webProd generation based on optionType*/
  //key is midLinkRepoAttr, value is the attribute name from webProdRepositry
  private HashMap<BformatAttr, String> midOptionRepoAttrToWebProdRepoAttrNameMap = new HashMap<BformatAttr, String>();
  //key is midLinkRepoAttr, value is the attribute name from optionRepositry
  private HashMap<BformatAttr, String> midOptionRepoAttrToOptionRepoAttrNameMap = new HashMap<BformatAttr, String>();
  
  /**
   * Maps a middle option type repository attribute to the web product attribute joined to it by
   * webProdToMidWebOptionTypeLink. handleWebProdToOptionTypeLink copies those web product values
   * into each middle item it creates or searches for.
   */
  private HashMap<BformatAttr, String> midOptionTypeRepoAttrToWebProdRepoAttrNameMap = new HashMap<BformatAttr, String>();
  //key is midLinkRepoAttr, value is the attribute name from optionTypeRepositry
  private HashMap<BformatAttr, String> midOptionTypeRepoAttrToOptionTypeRepoAttrNameMap  = new HashMap<BformatAttr, String>();  
  
  /**
   * The middle repositories reached through the first child repository of the web option and web
   * option type links. New option type link items are created in midOptionTypeRepo.
   */
  private MasterRepositoryObject midOptionRepo = null;
  private MasterRepositoryObject midOptionTypeRepo = null;
  /**
   * The option type repository, reached as the parent repository of
   * optionTypeToMidWebOptionTypeLink. Its attributes fill optionTypeAllAttrIdToObjMap and supply
   * optionTypeAdminAttr.
   */
  private MasterRepositoryObject optionTypeRepo = null;
  //the category attribute for the option type repository 
  private BformatAttr optionTypeAdminAttr = null;  
  /**
   * Attached to every loaded option type record so that it can resolve optionTypeAdminAttr and its
   * join attributes by name.
   */
  private HashMap<Long, BformatAttr> optionTypeAllAttrIdToObjMap = null;
  private MasterRepositoryObject optionRepo = null;
  private HashMap<Long, BformatAttr> optionAllAttrIdToObjMap = null;  
    
  private HashMap<String, HashMap<String, CustomRepositoryItem>> optionTypeIndexToMapofOptionCombValstoOptionRecordMap = null;
  /**
   * Starts as true, and any failed constructor step sets it to false. splitRecord and
   * cloneRecordByCount refuse to run when it is false and report an init failure instead.
   */
  private boolean initFlag = true;

  /**
   * The value "None" disables both split and clone. The constructor first sets it to "CloneOnly"
   * and then overrides it from a server property, turning any value that is not recognised into
   * "None".
   */
  private String webProdGenFuncType = "None";  
  /**
   * The upper bound for the clone count in doCloneByCount. The default of 30 is replaced by a
   * positive value from the server property.
   */
  private long webProdGenFuncCloneMaxCount = 30;
  
  /**
   * constructor
   */
  public WebProdGenerateHelper(Long repoId, Long itemId, Bsession bsession, StringBuffer errBuf) {    
    // Construction runs in two phases: reading the configuration, and then loading data. Neither
    // phase throws; each failure goes to errBuf and sets initFlag to false, so callers must use
    // the entry points' results or errBuf to learn about failures.
    initFlag = true;
    this.bsession = bsession;
    
    //set webProdGenFuncType   
    webProdGenFuncType = "CloneOnly";
    // These defaults hold when the properties are missing or blank.
    webProdGenFuncCloneMaxCount = 30;
    try {
      // A missing or empty WEB_PROD_GEN_FUNC_TYPE keeps "CloneOnly". Any value other than
      // "CloneOnly" or "CloneSplit" disables the feature as "None". The entry points test only for
      // "None", so both recognised values allow both split and clone.
      BserverProperty prop = AdminFacade.getInstance().getServerProperty("WEB_PROD_GEN_FUNC_TYPE", bsession);
      if(prop != null && prop.getPropertyValue() != null && 
        !prop.getPropertyValue().equals("")){        
        webProdGenFuncType = prop.getPropertyValue();
        
        if(!prop.getPropertyValue().equals("CloneOnly") && 
           !prop.getPropertyValue().equals("CloneSplit")){
          webProdGenFuncType = "None";          
        }        
      }
      
      // A non-numeric value makes Long.parseLong throw, and the catch below then marks
      // initialization as failed. A zero or negative value falls back to 30. For example, "50"
      // gives a cap of 50, and "-5" gives 30.
      prop = AdminFacade.getInstance().getServerProperty("WEB_PROD_GEN_FUNC_CLONE_MAX_COUNT", bsession);
      if(prop != null && prop.getPropertyValue() != null && 
          !prop.getPropertyValue().equals("")){          
        // This parse happens inside the try block on purpose, so that a malformed property is
        // reported through errBuf instead of escaping the constructor.
        webProdGenFuncCloneMaxCount = Long.parseLong(prop.getPropertyValue()); 
        if(webProdGenFuncCloneMaxCount <= 0){
          webProdGenFuncCloneMaxCount = 30;
        }
      }
    }
    catch (Exception ex) {
      // A failure while reading the properties stops construction before any repository data is
      // loaded.
      initFlag = false;
      ex.printStackTrace();   
      errBuf.append(" Exception: "+ex.getMessage());      
    }
    // In the "None" case initFlag stays true and nothing is loaded. The entry points test
    // webProdGenFuncType before initFlag, so they never reach the unloaded fields.
    if(!initFlag || webProdGenFuncType.equals("None")){
      return;
    }    
    try {
      // Loads the repository and the item, then attaches the attribute map, which every later
      // name-based value lookup on crItem depends on.
      MasterRepositoryObject repObj = RepositoryFacade.getInstance().getMasterRepository(repoId, bsession);
      crItem = RepositoryDataFacade.getInstance().getItem(itemId, repoId, bsession);
      HashMap<Long, BformatAttr> formatAttrMap = EpimCustomHelper.getFormatAttrMap(repObj);
      crItem.setFormatAttrHash(formatAttrMap);     
      Long repoType = repObj.getMasterRepository().getRepositoryType();
      // The repository type selects the mode: web product or web product root. A null type or any
      // other type fails initialization, and repoTypeCode then stays 0.
      if(repoType == null){
        initFlag = false;
        appLogger.severe(" The repository "+repObj.getMasterRepository().getName()+" is not web product root repository or web product repository ");
        errBuf.append(" The repository "+repObj.getMasterRepository().getName()+" is not web product root repository or web product repository ");
      }
      else if(repoType.longValue() == EPIMConstants.REPOSITORY_TYPE_WEB_PRODUCT){
        repoTypeCode =  EPIMConstants.REPOSITORY_TYPE_WEB_PRODUCT;        
      }
      else if(repoType.longValue() == EPIMConstants.REPOSITORY_TYPE_WEB_PRODUCT_ROOT){
        repoTypeCode =  EPIMConstants.REPOSITORY_TYPE_WEB_PRODUCT_ROOT;
      }
      else{
        initFlag = false;
        appLogger.severe(" The repository "+repObj.getMasterRepository().getName()+
          " is not web product root repository or web product repository. The type is "+ repoType.toString() );
        errBuf.append(" The repository "+repObj.getMasterRepository().getName()+
          " is not web product root repository or web product repository. The type is "+ repoType.toString() );        
      }           
      
      // Reset here so that the null check after loadWebProdNeededLinks shows whether that method
      // actually found a link to the web products.
      masterProdToWebProdLink = null;        

      // In web product mode the item's own repository is the web product repository. In root mode,
      // loadWebProdNeededLinks loads webProdRepoObj from the child repository of the web product
      // link.
      if(repoTypeCode == EPIMConstants.REPOSITORY_TYPE_WEB_PRODUCT){
        webProdRepoObj = RepositoryFacade.getInstance().getMasterRepository(repObj.getMasterRepository().getRepositoryId(), bsession);              
      }      
      
      // The option type records are loaded only when the links are valid, because the loading
      // depends on the middle links and on optionTypeAdminAttr.
      if(loadWebProdNeededLinks(repObj.getMasterRepository(), errBuf)){ 
        if(!loadCurRecordOptionTypeList(errBuf)){
          initFlag = false;
        }
      }
      else{
        initFlag = false;
      }    
      
      // Without the link to the web products no item can be created, so construction stops before
      // webProdRepoObj's attributes are read.
      if(masterProdToWebProdLink == null){
        initFlag = false;
        appLogger.severe(" No masterProdToWebProdLink defined.");
        errBuf.append(" No masterProdToWebProdLink defined.");
        return;
      }
          
      ArrayList<BformatAttr> repoVariantGroupAttrList = new ArrayList<BformatAttr>();//list of variant group Bformat attributes          
      webProdAllAttrIdToObjMap = new HashMap<Long, BformatAttr>();
      webProdAttrNAmeToSysIdMap = new HashMap<String, String>();
      BrepositoryFmtAttrMapping mapping = null;
      BformatAttr fmtAttr = null;
      // A single pass over the web product attributes builds the id map and the name-to-key map,
      // picks out the special attributes by indicator, and collects the attributes in the Variant
      // group.
      Iterator<BrepositoryFmtAttrMapping> mappingIter = webProdRepoObj.getRepositoryFmtAttrMappingList().iterator(); 
      while(mappingIter.hasNext()){
        mapping = mappingIter.next();     
        fmtAttr = mapping.getBformatAttr();
        webProdAllAttrIdToObjMap.put(fmtAttr.getFormatAttrId(), fmtAttr);
        // The key is "F_" plus the attribute id. For example, id 1234 gives "F_1234".
        // getWebProdOptioTypeVattCombitionValList and makeJob strip the two-character prefix to
        // get the id back.
        webProdAttrNAmeToSysIdMap.put(fmtAttr.getName(), "F_"+fmtAttr.getFormatAttrId().toString());      
                       
        // Indicator 68 selects the action attribute, 69 the attribute-list attribute, 76 the trace
        // attribute and 72 the description attribute. An attribute can fill only one of these
        // roles.
        if(fmtAttr.getSpecialFunctionInd() != null){
          if(fmtAttr.getSpecialFunctionInd().longValue() == 68){
            webProdSplitCloneActionAttr = fmtAttr;
          }
          else if(fmtAttr.getSpecialFunctionInd().longValue() == 69){
            webProdSplitCloneAttrsAttr = fmtAttr;
          }
          else if(fmtAttr.getSpecialFunctionInd().longValue() == 76){
            webProdSplitCloneTraceAttr = fmtAttr;
          } 
          else if(fmtAttr.getSpecialFunctionInd().longValue() == 72){
            webProdDescFmtAttr = fmtAttr;
          } 
        }     
        
        // The group type is compared without regard to case, so "variant" and "VARIANT" also
        // count.
        if(mapping.getBformatAttr().getBattrGroup().getGroupTypeCode() != null && 
            mapping.getBformatAttr().getBattrGroup().getGroupTypeCode().equalsIgnoreCase("Variant")){
          repoVariantGroupAttrList.add(mapping.getBformatAttr());
        }     
      }
      // This sorted list only feeds the value loop below. varAttrNameList is sorted again by name
      // afterwards, so the name order is what the keys and the display follow.
      Collections.sort(repoVariantGroupAttrList, new FormatAttrComparator());
      
      if(webProdSplitCloneActionAttr == null){
        initFlag = false;
        appLogger.severe("webProdSplitCloneActionAttr is null.");
        errBuf.append(" webProdSplitCloneActionAttr is null.");
      }
      if(webProdSplitCloneAttrsAttr == null){
        initFlag = false;
        appLogger.severe("webProdSplitCloneAttrsAttr is null.");  
        errBuf.append(" webProdSplitCloneAttrsAttr is null.");
      }   
      
      // A missing description attribute is not fatal. The generators check webProdDescFmtAttr for
      // null and then create items without a description.
      if(webProdDescFmtAttr == null){
        appLogger.severe("webProdDescFmtAttr is null."); 
      }      
            
      // In root mode the variant attributes found in the web product repository are discarded and
      // collected again from the master product repository. Variant names and values therefore
      // always come from the repository of the item itself.
      if(repoTypeCode == EPIMConstants.REPOSITORY_TYPE_WEB_PRODUCT_ROOT){
        //get masterProductDescAttr 
        BmasterRepository masterProdRepo = repObj.getMasterRepository();
        // Clearing the list first keeps the web product variant attributes from being mixed in
        // with the master product ones.
        repoVariantGroupAttrList.clear();
        ArrayList<BrepositoryFmtAttrMapping> mappingList = (ArrayList<BrepositoryFmtAttrMapping>) repObj.getRepositoryFmtAttrMappingList();                
        if(mappingList != null){
          Iterator<BrepositoryFmtAttrMapping> mapingIterator = mappingList.iterator();
          while(mapingIterator.hasNext()) {
            mapping = mapingIterator.next();
            // Indicator 71 marks the master product description. Its value becomes the starting
            // point of the description for web product items created from this master item.
            if(mapping.getBformatAttr().getSpecialFunctionInd() != null &&
               mapping.getBformatAttr().getSpecialFunctionInd().longValue() == 71){
              masterProductDescAttr = mapping.getBformatAttr();              
            } 
            if(mapping.getBformatAttr().getBattrGroup().getGroupTypeCode() != null && 
                mapping.getBformatAttr().getBattrGroup().getGroupTypeCode().equalsIgnoreCase("Variant")){
              repoVariantGroupAttrList.add(mapping.getBformatAttr());
            } 
          }//while
          Collections.sort(repoVariantGroupAttrList, new FormatAttrComparator());        
        }
        if(masterProductDescAttr == null){
          appLogger.severe(" masterProductDescAttr is not specified. ");          
        }      
                     
      }
      
      // Stops when any required attribute or link was missing, so that the variant maps below are
      // only filled for a fully set-up instance.
      if(!initFlag){
        return;
      }      
      
      varAttrNameList = new ArrayList<String>();  
      varAttrIndexNameBeanList = new ArrayList<HashMap>();
      
      varAttrNameToOrigValMap = new HashMap<String, String>();
      varAttrNameToOrigValArrayMap = new HashMap<String, String[]>();
            
      selAttrNameList = new ArrayList<String>();  
      selAttrNameMap = new HashMap<String, String>(); 
      
      restVariantAttrNameList = new ArrayList<String>();
      BformatAttr variantAttr = null;
      String val = "";
      String[] curValArray = null;
      String separator = "";
      // Reads each variant attribute's value from crItem and stores both the whole string and its
      // split parts.
      Iterator<BformatAttr> iterator = repoVariantGroupAttrList.iterator();
      while(iterator.hasNext()){
        fmtAttr = iterator.next();
        variantAttr = null;
        // Static and dynamic attributes are handled alike: both branches pick the same attribute.
        if(fmtAttr.getStaticInd() != null && fmtAttr.getStaticInd().longValue() != 0){
          //static attribute
          variantAttr = fmtAttr;            
        }
        else{
          //dynamic attribute
          variantAttr = fmtAttr;
        }
        if(variantAttr != null){
          varAttrNameList.add(variantAttr.getName());            
          val = crItem.getDataByFormatAttrName(variantAttr.getName());
          // Stores an empty string instead of null, so every variant name in the maps has a
          // non-null value.
          if(val == null){
            val = "";
          }
          varAttrNameToOrigValMap.put(variantAttr.getName(), val);
                      
          curValArray = null;
          // The split uses Pattern.LITERAL, so separator characters such as "|" or "." are matched
          // as plain text and not as regex syntax. For example, "S|M|L" with separator "|" gives
          // [S, M, L]. An empty value gives [""], and trailing empty parts are dropped.
          if(variantAttr.getRepeatableInd() != null && variantAttr.getRepeatableInd().longValue() == 1){
            separator = variantAttr.getRepeatSeparator();
            Pattern p = Pattern.compile(separator, Pattern.LITERAL);
            curValArray = p.split(val);
          }
          else{
            curValArray = new String[1];
            curValArray[0] = val;
          }
          varAttrNameToOrigValArrayMap.put(variantAttr.getName(), curValArray);            
        }
      }
      
      // Sorting by name fixes the order of restVariantAttrNameList and of the rest-value keys. The
      // keys built for an item stay stable only as long as this ordering does not change.
      Collections.sort(varAttrNameList);
      String attrName = "";
      val = "";
      int pos = 0;
      // Index beans are made only for variant attributes with a non-empty value, and pos counts
      // only those kept. For example, A empty, B "x" and C "y" give the beans {"0":B} and {"1":C}.
      for(int i=0; i< varAttrNameList.size(); i++){
        
        attrName = varAttrNameList.get(i);
        val = varAttrNameToOrigValMap.get(attrName);
        if(val == null || val.equals("")){
          continue;
        }        
        HashMap<String, String> curMap = new HashMap<String, String>();
        curMap.put(String.valueOf(pos), attrName);
        varAttrIndexNameBeanList.add(curMap);
        pos++;
      }      
    }
    catch (Exception ex) {
      // Any load failure leaves initFlag false, so both entry points report an init failure
      // instead of working on partly loaded fields.
      initFlag = false;
      ex.printStackTrace();   
      errBuf.append(" Exception: "+ex.getMessage());      
      return;
    }    
  }  
  
  /**
   * Creates cloneCount new web product items, clamped to between 1 and
   * webProdGenFuncCloneMaxCount, copied from crItem's link and variant values, and returns the id
   * of the queued job or null. Messages go to errBuf. An exception from doCloneByCount is only
   * printed. The loaded data is always cleared before returning.
   */
  public Long cloneRecordByCount(long cloneCount, StringBuffer errBuf){   
    
    Long cloneJobId = null;
    
    // This check comes before the initFlag check because in the "None" case the constructor
    // returns early with initFlag still true.
    if(webProdGenFuncType.equals("None")){
      errBuf.append(" Error: Clone action is disabled for the system.");
      return cloneJobId;
    }
    
    if(initFlag){
      try{
        cloneJobId = doCloneByCount(cloneCount,errBuf);
      }catch(Exception ex){
        // Any exception is printed and the job id stays null. Callers learn of the failure only
        // from the null return and from whatever doCloneByCount already wrote to errBuf.
        ex.printStackTrace();
      }
    }
    else{
      errBuf.append(" Error: init failed for the clone action.");
    }
    
    //clear the loaded data
    try{
      // clear runs on every path after the disabled check, including the failed ones, so the
      // instance is spent after one call.
      clear();
    }catch(Exception ex){
      ex.printStackTrace();
    }
    
    return cloneJobId;
  } 
    
  /**
   * Splits the current master product item by the selected attributes; the loaded data is cleared before returning.
   * @return the id of the created job, or null
   */
  public Long splitRecord(ArrayList<String> curSelAttrNameList, boolean updateFlag,  StringBuffer errBuf){    
    
    // Stays null when the action is refused, when a selected attribute has no values, or when no
    // web product item was created or updated.
    Long splitJobId = null;
    
    if(webProdGenFuncType.equals("None")){
      errBuf.append(" Error: Split action is disabled for the system.");
      return splitJobId;
    }
    
    // A split is allowed only in web product root mode. A request from a web product repository is
    // refused with a message, but clear still runs.
    if(repoTypeCode == EPIMConstants.REPOSITORY_TYPE_WEB_PRODUCT){
      errBuf.append(" Error: The split action is only allowed for the Master Product repository.");      
    }
    else if(!initFlag){
      errBuf.append(" Error: init failed for the split action.");
    }   
    else{  
      try{        
        // "Split" makes getWebDataRecordList build the value combinations and match them against
        // the existing web product items, instead of counting clone combinations.
        String generateTypeCode = "Split";
        boolean isOK = getWebDataRecordList(generateTypeCode, curSelAttrNameList, errBuf);       
        if(isOK){ 
          // Runs only when the combination rows and display rows were built. updateFlag decides
          // whether the existing items that match are also updated.
          splitJobId = doSplitForWebData(updateFlag);          
        }
      }catch(Exception ex){
        ex.printStackTrace();
        errBuf.append(" Error: "+ex.getMessage());        
      } 
    }
    
    
    //clear the loaded data
    try{
      // The loaded state is dropped whatever the outcome, so a second split needs a new instance.
      clear();
    }catch(Exception ex){
      ex.printStackTrace();
    }
    
    return splitJobId;
  }
  
  /**
   * Returns the repository type that the constructor accepted. It is 0 when the type was rejected
   * and also after clear has run.
   */
  public long getRepoTypeCode(){
    return repoTypeCode;
  }
  
  /**
   * load the option type records linked to the current item
   */
  private boolean loadCurRecordOptionTypeList(StringBuffer errBuf){   
    
    try{
      // The link pair depends on the mode. A root item reaches the option types through the
      // master-side middle repository, and a web product item through the web-side one.
      if(repoTypeCode == EPIMConstants.REPOSITORY_TYPE_WEB_PRODUCT_ROOT){
        return loadRepoOptionTypeList(crItem, masterProdToMidMasterOptionTypeLink, optionTypeToMidMasterOptionTypeLink, errBuf);        
      }
      else{
        //for web product
        return loadRepoOptionTypeList(crItem, webProdToMidWebOptionTypeLink, optionTypeToMidWebOptionTypeLink, errBuf);
      }
    }catch(Exception ex){
      ex.printStackTrace();
      errBuf.append(ex.getMessage());
      return false;    
    }
    
  }
  
  /**
   * Resolves the link relationships that split and clone need, and fills the join-attribute maps
   * and the middle and option repositories. Returns false when either the web option pair or the
   * web option type pair is missing, or when the middle option type repository, its join maps or
   * optionTypeAdminAttr is absent. An outer exception is only printed, and the result then depends
   * on the checks at the end.
   */
  private boolean loadWebProdNeededLinks(BmasterRepository masterProdRepo, StringBuffer errBuf){
    boolean valid = true;
    // Resets every link and map that this method fills, so values left over from an earlier call
    // cannot be mistaken for links found this time.
    masterProdToMidMasterOptionTypeLink = null;
    optionTypeToMidMasterOptionTypeLink = null;
    webProdToMidWebOptionTypeLink = null;
    optionTypeToMidWebOptionTypeLink = null;
    webProdToMidWebOptionLink = null;
    optionToMidWebOptionLink = null;
    midOptionRepoAttrToWebProdRepoAttrNameMap = new HashMap<BformatAttr, String>();
    midOptionRepoAttrToOptionRepoAttrNameMap = new HashMap<BformatAttr, String>();    
    midOptionRepo = null;
    
    try{
      RepositoryLinkFacade rlf = RepositoryLinkFacade.getInstance();
      List<BlinkRelationship> linkChildList = null;        
      BlinkRelationship linkObj = null;
      BlinkRelationship finalLinkObj = null;
      Iterator<BlinkRelationship> it = null;           
      
      // Root mode scans the master product repository's parent-side link list for two things: the
      // link to the web products and the via-connection pair leading to the option types.
      if(repoTypeCode == EPIMConstants.REPOSITORY_TYPE_WEB_PRODUCT_ROOT){
        linkChildList = rlf.getParentLinkRelationshipList(masterProdRepo.getRepositoryId(), true, bsession);
        it = linkChildList.iterator();
        // The scan stops early once all three links are known. When there are several candidates,
        // the first one found wins.
        while(it.hasNext()
            && (masterProdToMidMasterOptionTypeLink == null ||            
            optionTypeToMidMasterOptionTypeLink==null || masterProdToWebProdLink == null)) {
          
          linkObj = it.next();
          try{
            linkObj = rlf.getLinkRelationship(linkObj.getLinkRelationshipId(), true, bsession);          
            // A via-connection link has a final link. When the final link's repository is an
            // option type repository, the pair describes master item to middle repository to
            // option type.
            if(EPIMConstants.LINK_RELATIONSHIP_SUB_TYPE_CODE_LINK_VIA_CONNECTION.equals(linkObj.getSubTypeCode()) && 
                linkObj.getFinalLinkRelId() != null){    
              finalLinkObj = rlf.getLinkRelationship(linkObj.getFinalLinkRelId(), true, bsession);
              if(finalLinkObj.getBmasterRepository().getRepositoryType() != null && 
                  finalLinkObj.getBmasterRepository().getRepositoryType().longValue() == EPIMConstants.REPOSITORY_TYPE_OPTION_TYPE){                
                
                masterProdToMidMasterOptionTypeLink = linkObj;
                optionTypeToMidMasterOptionTypeLink = finalLinkObj;
              }                   
            }
            // The link with the web product sub type is the link from the master product to the
            // web products. Its first child repository is the web product repository.
            if(linkObj.getSubTypeCode() != null && linkObj.getSubTypeCode().equals(EPIMConstants.LINK_RELATIONSHIP_SUB_TYPE_CODE_LINK_WEB_PRODUCT)){
              //Assume there is one and only one link master prod to web product!              
              masterProdToWebProdLink = linkObj;                  
              
              BmasterRepository webProductRepo = null;
              Iterator<BlinkChildRepository> iter = masterProdToWebProdLink.getBlinkChildRepositories().iterator();
              // Only the first child repository of the link is used.
              if(iter.hasNext()){                
                BlinkChildRepository linkChildRepository = iter.next();
                webProductRepo = linkChildRepository.getBmasterRepository();
              }
              if(webProductRepo == null){
                initFlag = false;
                appLogger.severe("No web product repository for the link "+masterProdToWebProdLink.getName());
                errBuf.append("No web product repository for the link "+masterProdToWebProdLink.getName());
              }                             
              // In root mode, webProdRepoObj is loaded here and nowhere else.
              webProdRepoObj = RepositoryFacade.getInstance().getMasterRepository(webProductRepo.getMasterRepositoryId(), bsession);      
            } 
          }
          catch(Exception ex){
            // A failure on one link is printed and the scan goes on with the next link.
            ex.printStackTrace();      
          }
        }      
      }
      else{
        //WebProduct
        linkChildList = rlf.getChildLinkRelationshipList(webProdRepoObj.getMasterRepository().getRepositoryId(), true, bsession);
        // In web product mode, the first link with the web product sub type from the web product
        // repository's child-side list is taken as masterProdToWebProdLink.
        it = linkChildList.iterator();
        while(it.hasNext()) {
          linkObj = it.next();          
          if(linkObj.getSubTypeCode() != null && linkObj.getSubTypeCode().equals(EPIMConstants.LINK_RELATIONSHIP_SUB_TYPE_CODE_LINK_WEB_PRODUCT)){
            masterProdToWebProdLink = linkObj; 
            break;
          }
        }      
      }    
      
      // In both modes, the web product repository's parent-side links are searched for two
      // via-connection pairs, one ending in an option repository and one ending in an option type
      // repository. The scan stops once all four links are set.
      linkChildList = rlf.getParentLinkRelationshipList(webProdRepoObj.getMasterRepository().getRepositoryId(), true, bsession);
      it = linkChildList.iterator();
      while(it.hasNext() && 
         (webProdToMidWebOptionTypeLink == null || 
          optionTypeToMidWebOptionTypeLink==null ||
          webProdToMidWebOptionLink==null || 
          optionToMidWebOptionLink ==null)) {

        linkObj = it.next();  
        try{
          linkObj = rlf.getLinkRelationship(linkObj.getLinkRelationshipId(), true, bsession);
          // Each link is fetched again with full detail before its sub type and final link are
          // read.
          if(EPIMConstants.LINK_RELATIONSHIP_SUB_TYPE_CODE_LINK_VIA_CONNECTION.equals(linkObj.getSubTypeCode()) && 
             linkObj.getFinalLinkRelId() != null){            
            
            finalLinkObj = rlf.getLinkRelationship(linkObj.getFinalLinkRelId(), true, bsession);
              
            // The repository type of the final link's repository decides which pair this link
            // fills. A later match of the same type overwrites an earlier one until the loop
            // condition stops the scan.
            if(finalLinkObj.getBmasterRepository().getRepositoryType() != null && 
                finalLinkObj.getBmasterRepository().getRepositoryType().longValue() == EPIMConstants.REPOSITORY_TYPE_OPTION){
              webProdToMidWebOptionLink = linkObj;
              optionToMidWebOptionLink = finalLinkObj;
            }              
            if(finalLinkObj.getBmasterRepository().getRepositoryType() != null && 
                finalLinkObj.getBmasterRepository().getRepositoryType().longValue() == EPIMConstants.REPOSITORY_TYPE_OPTION_TYPE){   
                      
              webProdToMidWebOptionTypeLink = linkObj;
              optionTypeToMidWebOptionTypeLink = finalLinkObj;
            }   
          }          
        }
        catch(Exception ex){
          ex.printStackTrace();      
        }
      }
      
      // For each join condition, the parent attribute belongs to the web product repository and
      // the child attribute to the middle option repository. This builds the map from middle
      // attribute to web product attribute name.
      if(webProdToMidWebOptionLink != null && optionToMidWebOptionLink != null){
        //webProdToMidWebOptionLink
        BlinkChildRepository midLinkChildRepo = webProdToMidWebOptionLink.getBlinkChildRepositories().iterator().next();        
        // The middle option repository is the first child repository of webProdToMidWebOptionLink.
        midOptionRepo = RepositoryFacade.getInstance().getMasterRepository(midLinkChildRepo.getBmasterRepository().getRepositoryId(), bsession);      
        
        BlinkJoinCondition joinCond = null;
        BformatAttr webProdAttr = null;
        BformatAttr midRepoAttr = null;
        BformatAttr optionAttr = null;        
        Iterator<BlinkJoinCondition> joinIter =  webProdToMidWebOptionLink.getBlinkJoinConditions().iterator();
        while(joinIter.hasNext()){
          
          joinCond = joinIter.next();
          // Keys are BformatAttr objects, so the maps depend on how BformatAttr defines equality.
          // Two join conditions on the same middle attribute keep the later name.
          webProdAttr = joinCond.getBformatAttrByParentFormatAttrId();
          midRepoAttr = joinCond.getBformatAttrByChildFormatAttrId();
          midOptionRepoAttrToWebProdRepoAttrNameMap.put(midRepoAttr, webProdAttr.getName());                     
        } 
        
        //optionToMidWebOptionLink
        optionRepo = RepositoryFacade.getInstance().getMasterRepository(optionToMidWebOptionLink.getBmasterRepository().getRepositoryId(), bsession); 
        // On the option side the parent attribute is in the option repository and the child
        // attribute is in the middle repository, giving the map from middle attribute to option
        // attribute name.
        joinIter =  optionToMidWebOptionLink.getBlinkJoinConditions().iterator();
        while(joinIter.hasNext()){
          joinCond = joinIter.next();
          optionAttr = joinCond.getBformatAttrByParentFormatAttrId();
          midRepoAttr = joinCond.getBformatAttrByChildFormatAttrId();
          midOptionRepoAttrToOptionRepoAttrNameMap.put(midRepoAttr, optionAttr.getName());                     
        }         
            
      }
      else{          
        valid = false;
        if(webProdToMidWebOptionLink == null){
          errBuf.append(" webProdToMidWebOptionLink is not defined.");
          appLogger.severe(" webProdToMidWebOptionLink is not defined.");
        }
        if(optionToMidWebOptionLink == null){
          errBuf.append(" optionToMidWebOptionLink is not defined.");
          appLogger.severe(" optionToMidWebOptionLink is not defined.");
        }            
      }      
      
      // The same mapping is built for option types. handleWebProdToOptionTypeLink later reads
      // these two maps to fill both sides of every middle item it creates.
      if(webProdToMidWebOptionTypeLink != null && optionTypeToMidWebOptionTypeLink != null){
        //webProdToMidWebOptionTypeLink
        BlinkChildRepository midLinkChildRepo = webProdToMidWebOptionTypeLink.getBlinkChildRepositories().iterator().next();
        
        // midOptionTypeRepo is the repository where the link items between web products and option
        // types are searched for, created and deleted.
        midOptionTypeRepo = RepositoryFacade.getInstance().getMasterRepository(midLinkChildRepo.getBmasterRepository().getRepositoryId(), bsession);      
        
        BlinkJoinCondition joinCond = null;
        BformatAttr webProdAttr = null;
        BformatAttr midRepoAttr = null;
        BformatAttr optionTypeAttr = null;        
        Iterator<BlinkJoinCondition> joinIter =  webProdToMidWebOptionTypeLink.getBlinkJoinConditions().iterator();
        while(joinIter.hasNext()){
          
          joinCond = joinIter.next();
          webProdAttr = joinCond.getBformatAttrByParentFormatAttrId();
          midRepoAttr = joinCond.getBformatAttrByChildFormatAttrId();
          midOptionTypeRepoAttrToWebProdRepoAttrNameMap.put(midRepoAttr, webProdAttr.getName());                     
        } 
        
        //optionTypeToMidWebOptionTypeLink
        optionTypeRepo = RepositoryFacade.getInstance().getMasterRepository(optionTypeToMidWebOptionTypeLink.getBmasterRepository().getRepositoryId(), bsession); 
        
        // The parent attribute here belongs to the option type repository. Its name is later used
        // to read join values from each option type record.
        joinIter =  optionTypeToMidWebOptionTypeLink.getBlinkJoinConditions().iterator();
        while(joinIter.hasNext()){
          joinCond = joinIter.next();
          //parent is the attribute in the option type repository
          optionTypeAttr = joinCond.getBformatAttrByParentFormatAttrId();
          midRepoAttr = joinCond.getBformatAttrByChildFormatAttrId();
          midOptionTypeRepoAttrToOptionTypeRepoAttrNameMap.put(midRepoAttr, optionTypeAttr.getName());                     
        }         
            
      }
      else{          
        valid = false;
        if(webProdToMidWebOptionTypeLink == null){
          errBuf.append(" webProdToMidWebOptionTypeLink is not defined.");
          appLogger.severe(" webProdToMidWebOptionTypeLink is not defined.");
        }
        if(optionTypeToMidWebOptionTypeLink == null){
          errBuf.append(" optionTypeToMidWebOptionTypeLink is not defined.");
          appLogger.severe(" optionTypeToMidWebOptionTypeLink is not defined.");
        }            
      }
      
      // The option type attribute with special function indicator 75 becomes optionTypeAdminAttr.
      // Each loaded option type record is labelled with this attribute's value in
      // optionTypeIndexNameBeanList.
      optionTypeAdminAttr = null;
      //pull all the optiontype attributes --- for identify the optionType item Record
      optionTypeAllAttrIdToObjMap = new HashMap<Long, BformatAttr>();
      // When the option type repository is missing only a message is added here. The method still
      // returns false through the optionTypeAdminAttr check below.
      if(optionTypeRepo != null){
        BrepositoryFmtAttrMapping mapping = null;
        Iterator<BrepositoryFmtAttrMapping> mappingIter = optionTypeRepo.getRepositoryFmtAttrMappingList().iterator(); 
        while(mappingIter.hasNext()){
          mapping = mappingIter.next();
          optionTypeAllAttrIdToObjMap.put(mapping.getBformatAttr().getFormatAttrId(), mapping.getBformatAttr());
          
          if(mapping.getBformatAttr().getSpecialFunctionInd() != null && 
             mapping.getBformatAttr().getSpecialFunctionInd().longValue() == 75){
            optionTypeAdminAttr = mapping.getBformatAttr();
          }
        }        
      }
      else{
        errBuf.append(" optionTypeRepo is not defined.");
        appLogger.severe(" optionTypeRepo is not defined.");
      }       
      
    }
    catch(Exception ex){
      // An unexpected exception is printed only. The checks after the try block still decide the
      // return value from whatever was loaded before the failure.
      ex.printStackTrace();      
    }
    
    // These checks run after the try block, so they report missing pieces even when an exception
    // cut the loading short. Every failure appends its own message, so errBuf can list several
    // causes.
    if(midOptionTypeRepo == null){
      valid = false;
      appLogger.severe(" midOptionTypeRepo is null ");
      errBuf.append(" midOptionTypeRepo is null ");
    }
    if(midOptionTypeRepoAttrToWebProdRepoAttrNameMap.size() == 0){
      valid = false;
      appLogger.severe(" midOptionTypeRepoAttrToWebProdRepoAttrNameMap is empty ");
      errBuf.append(" midOptionTypeRepoAttrToWebProdRepoAttrNameMap is empty ");
      
    }
    if(midOptionTypeRepoAttrToOptionTypeRepoAttrNameMap.size() == 0){
      valid = false;
      appLogger.severe(" midOptionTypeRepoAttrToOptionTypeRepoAttrNameMap is empty ");
      errBuf.append(" midOptionTypeRepoAttrToOptionTypeRepoAttrNameMap is empty ");
    }
    if(optionTypeAdminAttr == null){
      valid = false;
      appLogger.severe(" optionTypeAdminAttr is null ");
      errBuf.append(" optionTypeAdminAttr is null ");
    }
    return valid;
  }
  
  /**
   * Loads the option type records for masterRepoItem in two link hops. It first fetches the child
   * items reached through masterRepoToMidOptionTypeLink, which are the middle items. For each
   * middle item it fetches the parent items through optionTypeToMidOptionTypeLink and keeps the
   * first of them as an option type record. Returns false only when the first hop throws.
   */
  private boolean loadRepoOptionTypeList(CustomRepositoryItem masterRepoItem, 
      BlinkRelationship masterRepoToMidOptionTypeLink,
      BlinkRelationship optionTypeToMidOptionTypeLink,
      StringBuffer errBuf){
    
    boolean isOk = true;
    // The three lists are replaced on each call, so records from an earlier load never accumulate.
    optionTypeRecordList = new ArrayList<CustomRepositoryItem>(); //list of option type records from repository      
    optionTypeIndexNameBeanList = new ArrayList<HashMap>();
    selOptionTypeIndexList = new ArrayList<String>();
   
    try{
      //get the mid repository items linked to the current item      
      BuserPreference childUserPreference = null;    
      boolean includeAllDynamicAttr = false;
      BtextSearchConfig textSearchConfig = null;
      boolean doTextMarkUp = false;
      
      SearchCriteria singleFilter = null;
      SortCriteria singleSort = null;
      boolean getTotalInd = true;
      int startRow = 0;
      // Only rows 0 to 200 are requested, and no further pages are fetched. Middle items beyond
      // that range are not considered.
      int endRow = 200;
  
      //get first level linked repository
      CustomRepositoryItemList midRepoItemList = RepositoryLinkFacade.getInstance().getLinkedChildItemList(
        masterRepoItem,        
        masterRepoToMidOptionTypeLink,
        childUserPreference, includeAllDynamicAttr, textSearchConfig,
        doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow, bsession);
      // When no middle items exist the lists stay empty and the result is still true.
      // handleWebProdToOptionTypeLink then creates no links.
      if(midRepoItemList != null && midRepoItemList.getItems() != null && midRepoItemList.getItems().size() > 0){      
        
        //get second level linked repository
        CustomRepositoryItem midRepoItem = null;
        
        BuserPreference parentUserPreference = null;    
        includeAllDynamicAttr = false;
        textSearchConfig = null;
        doTextMarkUp = false;
        
        singleFilter = null;
        singleSort = null;
        getTotalInd = false;
        startRow = 0;
        endRow = 200;
  
        CustomRepositoryItemList optionTypeRepoItemList = null;
        
        CustomRepositoryItem curItem = null;
        int index = 0;
        // A failure on one middle item is printed and skipped, so one broken link does not stop
        // the records for the other middle items from loading.
        for(int i=0; i<midRepoItemList.getItems().size(); i++){    
          try{
            midRepoItem = (CustomRepositoryItem) midRepoItemList.getItems().get(i);
            optionTypeRepoItemList = RepositoryLinkFacade.getInstance().getLinkedParentItemList(
              midRepoItem,
              optionTypeToMidOptionTypeLink,
              parentUserPreference, includeAllDynamicAttr, textSearchConfig,
              doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow, bsession);
              
            if(optionTypeRepoItemList != null && optionTypeRepoItemList.getItems() != null && 
                optionTypeRepoItemList.getItems().size() > 0){
              
              // Only the first parent item of each middle item is used. A middle item linked to
              // several option type items adds just one record.
              curItem = (CustomRepositoryItem) optionTypeRepoItemList.getItems().get(0); 
              curItem.setFormatAttrHash(optionTypeAllAttrIdToObjMap);
              optionTypeRecordList.add(curItem);             
                            
              // The bean maps a position string to the record's optionTypeAdminAttr value, which
              // labels the record.
              HashMap<String, String> curMap = new HashMap<String, String>();
              curMap.put(String.valueOf(index), curItem.getDataByFormatAttrName(optionTypeAdminAttr.getName()));
              optionTypeIndexNameBeanList.add(curMap);              
            }          
          }
          catch(Exception ex){
            ex.printStackTrace();      
          }              
        }
        // Every loaded record starts as selected, with the indices "0" up to "n-1". For example,
        // three records give ["0", "1", "2"].
        if(optionTypeIndexNameBeanList != null && optionTypeIndexNameBeanList.size() > 0){
          for(int j=0; j<optionTypeIndexNameBeanList.size(); j++){
            selOptionTypeIndexList.add(String.valueOf(j));
          }
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();    
      // Only a failure of the first hop reaches this point. Failures on single middle items were
      // already caught inside the loop.
      isOk = false; 
      errBuf.append(" Fail to load the linked option type items for the master repository, the error: "+ex.getMessage());
    } 
    return isOk;
  }
  
  /**
   * from web_product repository, get repository item list that to be split or clone
   * @return
   */
  private boolean getWebDataRecordList(String generateTypeCode, ArrayList<String> curSelAttrNameList, StringBuffer errBuf){
    
    /*set the selAttrNameList*/
    try{      
      
      // The comparison ignores case, so "split" or "SPLIT" also chooses the split path. Any other
      // value, including null, chooses the clone path.
      boolean isSplit = false;
      if(generateTypeCode != null && generateTypeCode.equalsIgnoreCase("Split")){
        isSplit = true;
      }
      
      // The selection lists are cleared in place instead of replaced.
      if(selAttrNameList != null){
        selAttrNameList.clear();
      }
      else{
        selAttrNameList = new ArrayList<String>();
      }
      
      if(restVariantAttrNameList != null){
        restVariantAttrNameList.clear();
      }
      else{
        restVariantAttrNameList = new ArrayList<String>();
      }
      
      ArrayList<String> varAttrNameListTemp = new ArrayList<String>();
  
      if(selAttrNameMap == null){
        selAttrNameMap = new HashMap<String, String>();
      }
      else{
        selAttrNameMap.clear();
      }    
      
      String attrName = "";    
      
      // Duplicates are dropped and the first occurrence keeps its place. For example, [Color,
      // Size, Color] becomes [Color, Size]. A name that is not a variant attribute is kept, and
      // the loaders report it later because it has no values.
      for(int i=0; i<curSelAttrNameList.size(); i++){
        attrName = curSelAttrNameList.get(i);
        if(selAttrNameMap.get(attrName) == null){
          selAttrNameMap.put(attrName, "1");
          selAttrNameList.add(attrName);
        }
      }   
      
      // The rest list holds the variant names that were not chosen, kept in the sorted order of
      // varAttrNameList.
      for(int i=0; i<varAttrNameList.size(); i++){
        attrName = varAttrNameList.get(i);
        if(selAttrNameMap.get(attrName) == null){            
          restVariantAttrNameList.add(attrName);
        }
      } 
        
      // Both loaders read the selection lists set just above, so this dispatch has to come after
      // the lists are rebuilt.
      if(isSplit){
        return loadSplitRecordInfo(errBuf);
      }
      else {
        return loadCloneRecordInfo(errBuf);    
      }       
    }
    catch (Exception ex) {
      ex.printStackTrace();    
      errBuf.append(ex.getMessage());
      return false;
    } 
  }
  
  /**
   * Builds the cartesian product of the selected attributes' value parts in
   * splitedWebProdAttrNameToValListList, then matches the rows against the existing web product
   * items. Returns false when any selected attribute has no value parts, or when the matching
   * fails.
   */
  private boolean loadSplitRecordInfo(StringBuffer errBuf){
    
    boolean isOk = true;
    
    // The row list is cleared first, so a second split on the same instance starts from no rows.
    if(splitedWebProdAttrNameToValListList != null){
      splitedWebProdAttrNameToValListList.clear();      
    }
    else{
      splitedWebProdAttrNameToValListList = new ArrayList<ArrayList<HashMap<String, String>>>();
    }   

    //master web product data
    String attrName = "";      
    String[] selVals = null;
    String val = "";
    ArrayList<ArrayList<HashMap<String, String>>> tempRepo2AttrNameToValListList = null;
    //split the selected attribute values into all combinations
    for(int tmpIndex=0; tmpIndex<selAttrNameList.size(); tmpIndex++){

      attrName = selAttrNameList.get(tmpIndex);

      // The parts come from the cached original values of crItem, not from a fresh read.
      selVals = varAttrNameToOrigValArrayMap.get(attrName);     
        
      if(selVals != null && selVals.length > 0){
        
        tempRepo2AttrNameToValListList = new ArrayList<ArrayList<HashMap<String, String>>>();
        for(int j=0; j<selVals.length; j++){            
        
          val = selVals[j];
          appLogger.fine(" splite attribute"+attrName+" val = "+val);
  
          // Each new value is appended to a copy of every existing row, so the row count
          // multiplies. Two Size parts and three Color parts give 2 × 3 = 6 rows.
          if(splitedWebProdAttrNameToValListList.size() > 0){
            ArrayList<HashMap<String, String>> curAttrList  = null;
            for(int k=0; k<splitedWebProdAttrNameToValListList.size(); k++){
              curAttrList = splitedWebProdAttrNameToValListList.get(k);
              ArrayList<HashMap<String, String>> nameToValList = new ArrayList<HashMap<String, String>>();
              // Each new row gets its own list, but the cell maps of earlier attributes are shared
              // by reference between rows. No code changes a cell map after it is added.
              nameToValList.addAll(curAttrList);
              HashMap<String,String> nameValPairMap = new HashMap<String, String>();
              nameValPairMap.put(attrName, val);
              nameToValList.add(nameValPairMap);
              tempRepo2AttrNameToValListList.add(nameToValList);
            }
          }
          else{
            //add a new row
            ArrayList<HashMap<String, String>> nameToValList = new ArrayList<HashMap<String, String>>();
            HashMap<String,String> nameValPairMap = new HashMap<String, String>();
            nameValPairMap.put(attrName, val);
            nameToValList.add(nameValPairMap);
            tempRepo2AttrNameToValListList.add(nameToValList);
          }
        }             
        //reset the value
        splitedWebProdAttrNameToValListList.clear();
        // The rows for this attribute replace the previous generation, and the next attribute
        // multiplies these.
        splitedWebProdAttrNameToValListList = tempRepo2AttrNameToValListList;
        
      }
      else{
        // This happens when the name has no entry in varAttrNameToOrigValArrayMap, or when the
        // value consists only of separators, since split drops trailing empty strings. The loop
        // goes on, so every bad attribute is reported.
        appLogger.severe(" split attribute "+attrName+" has no repeated value.");
        errBuf.append(" split attribute "+attrName+" has no repeated value.");
        isOk = false;            
      }      
    }    
    
    // Matching runs only when every attribute produced value parts, because a missing attribute
    // would leave a column out of every row.
    if(isOk){
      isOk = getAllCombinationSplitedWebProdItems(errBuf);                    
    }    
    return isOk; 
  }
  
  /**
   * count the clone combinations of the selected attributes and load the existing web product items
   * @return
   */
  private boolean loadCloneRecordInfo(StringBuffer errBuf){
    
    boolean isOk = true;    
    String attrName = "";      
    String[] selVals = null;
    String val = "";
    
    // Reset on each call, so the product starts over for every selection.
    totalCloneNum = 0;
    
    for(int tmpIndex=0; tmpIndex<selAttrNameList.size(); tmpIndex++){
  
      attrName = selAttrNameList.get(tmpIndex);
      
      // The whole original string is kept for each selected attribute, not its parts.
      // getCloneAttrValCombKey later uses that string as the clone value.
      val = varAttrNameToOrigValMap.get(attrName);        
      selVals = varAttrNameToOrigValArrayMap.get(attrName);  
      
      if(selVals != null && selVals.length > 0){ 
        // The count is set to 1 before the first multiplication so that the product does not stay
        // 0. Three parts and then two parts give 1 × 3 = 3, then 3 × 2 = 6.
        if(totalCloneNum == 0){
          totalCloneNum = 1;
        }
        // There is no overflow check. The product is bounded only by the number of value parts.
        totalCloneNum = selVals.length * totalCloneNum;         
        selCloneVattrNameToValMap.put(attrName, val);
      }
      else{        
        appLogger.severe(" clone attribute "+attrName+" has no repeated value.");
        errBuf.append(" clone attribute "+attrName+" has no repeated value.");
        isOk = false;            
      }        
    }
        
    if(isOk){
      // The existing items are scanned only when every selected attribute had values.
      isOk = getExistingClonedWebProdItems(errBuf);        
    }
      
    return isOk;
  }
  
  /**
   * Expands the given attributes of one web product item into every value combination and returns
   * one string per combination. Each value is followed by "_". Size "S|M" and Color "Red" give
   * ["S_Red_", "M_Red_"]. Rows follow the order of the expansion used for splits.
   */
  private ArrayList<String> getWebProdOptioTypeVattCombitionValList(CustomRepositoryItem curWebProdCrItem,   
    ArrayList<String> optionTypeVattNameList) {     
    ArrayList<String> webProdOptioTypeVattCombitionValList = new ArrayList<String>();
    
    ArrayList<ArrayList<HashMap<String, String>>> tmpWebProdVattrNameToValListList = new ArrayList<ArrayList<HashMap<String, String>>>();
    
    String attrName = "";
    BformatAttr variantAttr = null;
    String[] selVals = null;
    String val = "";
    String attrSysId = "";
    String separator = "";
    for(int i=0; i<optionTypeVattNameList.size(); i++){
      attrName = optionTypeVattNameList.get(i);
      try{
        // A failed value lookup is logged and counted as an empty value, so that attribute adds
        // one empty part to the combinations.
        val = curWebProdCrItem.getDataByFormatAttrName(attrName);
      }
      catch(Exception ex){
       appLogger.severe("attrName = "+attrName+" getDataByFormatAttrName exception: "+ex.getMessage()); 
       ex.printStackTrace();
       val = "";
      }
      if(val == null){
        val = "";
      }
      
      // The name is turned into its "F_" key, and the id after the two-character prefix finds the
      // attribute. A name missing from webProdAttrNAmeToSysIdMap makes this method throw to its
      // caller, because only the value lookup above is guarded.
      attrSysId = this.webProdAttrNAmeToSysIdMap.get(attrName);
      variantAttr = webProdAllAttrIdToObjMap.get(new Long(attrSysId.substring(2)));      
      
      selVals = null;
    
      // Repeatable attributes are split literally on their own separator. Any other attribute
      // contributes its whole value as a single part.
      if(variantAttr.getRepeatableInd() != null && variantAttr.getRepeatableInd().longValue() == 1){             
        
        separator = variantAttr.getRepeatSeparator();
        Pattern p = Pattern.compile(separator, Pattern.LITERAL);
        selVals = p.split(val);            
      }
      else{
        selVals = new String[1];
        selVals[0] = val;
      }      
      
      // The same multiply-rows expansion as loadSplitRecordInfo, kept in a local list so that the
      // shared split rows are not touched.
      ArrayList<ArrayList<HashMap<String, String>>> tempRepo2AttrNameToValListList = new ArrayList<ArrayList<HashMap<String, String>>>();
      for(int j=0; j<selVals.length; j++){            
                
        val = selVals[j];
        appLogger.fine(" option type attribute"+attrName+" val = "+val);
  
        if(tmpWebProdVattrNameToValListList.size() > 0){
          ArrayList<HashMap<String, String>> curAttrList  = null;
          for(int k=0; k<tmpWebProdVattrNameToValListList.size(); k++){
            curAttrList = tmpWebProdVattrNameToValListList.get(k);
            ArrayList<HashMap<String, String>> nameToValList = new ArrayList<HashMap<String, String>>();
            nameToValList.addAll(curAttrList);
            HashMap<String,String> nameValPairMap = new HashMap<String, String>();
            nameValPairMap.put(attrName, val);
            nameToValList.add(nameValPairMap);
            tempRepo2AttrNameToValListList.add(nameToValList);
          }
        }
        else{
          //add a new row
          ArrayList<HashMap<String, String>> nameToValList = new ArrayList<HashMap<String, String>>();
          HashMap<String,String> nameValPairMap = new HashMap<String, String>();
          nameValPairMap.put(attrName, val);
          nameToValList.add(nameValPairMap);
          tempRepo2AttrNameToValListList.add(nameToValList);
        }
      }
      //reset the value
      tmpWebProdVattrNameToValListList.clear();
      tmpWebProdVattrNameToValListList = tempRepo2AttrNameToValListList;
    }
    ArrayList<HashMap<String, String>> curRowRecord = null;
    
    StringBuffer vattCombitionValStrBuf = new StringBuffer();    
    HashMap<String, String> curCellMap = null;
    // Each row's values are joined in attribute order, with "_" after each, which gives strings
    // such as "S_Red_".
    for(int row=0; row<tmpWebProdVattrNameToValListList.size(); row++){      
      vattCombitionValStrBuf = new StringBuffer();
      curRowRecord = tmpWebProdVattrNameToValListList.get(row);      
      
      for(int i=0; i<curRowRecord.size(); i++){
        curCellMap = curRowRecord.get(i);
        //only one value (one pair in map)
        val = curCellMap.values().iterator().next();
        vattCombitionValStrBuf.append(val);
        vattCombitionValStrBuf.append("_");          
      }
      webProdOptioTypeVattCombitionValList.add(vattCombitionValStrBuf.toString());  
    }
    return webProdOptioTypeVattCombitionValList;    
  }
  
  /**
   * Builds displaySplitItemDataRowList from the split value combinations, matched against the existing linked web product items.
   * @return
   */
  private boolean getAllCombinationSplitedWebProdItems(StringBuffer errBuf){
    // The display list is replaced, not cleared. A reference returned earlier by
    // getDisplaySplitItemDataRowList keeps the old rows.
    displaySplitItemDataRowList = new ArrayList <ArrayList<String>>();
    boolean isOk = true;
    try{ 
      
      // Both maps start empty for each split. Only the matched map receives entries here, keyed by
      // web product item id.
      webProdExistingMatchedRecodeRowNumToItemMap = new HashMap<Long, CustomRepositoryItem>();
      webProdExistingNotMatchedRecodeRowNumToItemMap = new HashMap<Long, CustomRepositoryItem>();      
      
      //get all the matching product item based on the source master product
      CustomRepositoryItemList webRepoItemList = null;
      BuserPreference childUserPreference = null;    
      boolean includeAllDynamicAttr = false;
      BtextSearchConfig textSearchConfig = null;
      boolean doTextMarkUp = false;
            
      SearchCriteria singleFilter = null;
      SortCriteria singleSort = null;
      boolean getTotalInd = true;
      
      // Linked web product items are fetched in pages of 200, starting at row 1, so the first page
      // is rows 1 to 200 and the next is 201 to 400.
      int PAGE_SIZE = 200;
      int startRow = 1;
      int endRow = PAGE_SIZE;      
  
      // Only the first request asks for the total row count. The loop below uses it as its bound.
      webRepoItemList = RepositoryLinkFacade.getInstance().getLinkedChildItemList(
        crItem,        
        masterProdToWebProdLink,
        childUserPreference, includeAllDynamicAttr, textSearchConfig,
        doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow, bsession);
          
      HashMap<Long, String> splitAttrValIndexToKeyMap = new HashMap<Long, String>();
      //record values for a key
      HashMap<String, ArrayList<String>> splitAttrValKeyToRowDataListMap = new HashMap<String, ArrayList<String>>();
      // The keys leave out the rest attributes. For example, the row (S, Red) gets the key
      // "S,Red,", so an existing item matches on the selected split values alone.
      getSplitAttrValCombKeyToRowNumMap(splitAttrValIndexToKeyMap, false, splitAttrValKeyToRowDataListMap);             
      
      String key = "";     
     
      ArrayList<CustomRepositoryItem> curItemList  = null;        
      HashMap<String, ArrayList<CustomRepositoryItem>> oldSplitWebProdRecordKeyToItemListMap = new HashMap<String, ArrayList<CustomRepositoryItem>>();  
      CustomRepositoryItem curCrItem = null;
      //get all records that has the split value combination
      if(webRepoItemList != null && ((webRepoItemList.getTotalRows() != null && webRepoItemList.getTotalRows() > 0) ||
         (webRepoItemList.getTotalRows().intValue() == -1 && webRepoItemList.getItems().size() > 0) ) ){
        
        // The total is read from the first page only. A total of -1 means the count is unknown,
        // and the loop then pages until it gets an empty page.
        long totalItems = webRepoItemList.getTotalRows();  
        appLogger.fine("get webRepoItemList totalItems = "+totalItems);
      	  
      	int batchId = 0;    
      	// Paging ends on an empty page or once startRow passes the known total. For example, a
      	// total of 450 gives the pages 1–200, 201–400 and 401–600.
      	while(webRepoItemList != null && webRepoItemList.getItems() != null && webRepoItemList.getItems().size() > 0  &&
              (startRow <= totalItems || totalItems == -1 )){
          batchId += 1;
          appLogger.fine("batchId = "+batchId+" pageSize = "+PAGE_SIZE+" process webRepoItemList records startRow = "+startRow+" endRow = "+endRow+" cur size = "+webRepoItemList.getItems().size() );

          Iterator iterator = (Iterator) webRepoItemList.getItems().iterator();
          
          //check the current selected split attributes are the same as original before add to oldSplitWebProdRecordKeyToItemListMap
          //which means the webProdGenSplitCloneInfo in current webProd item has webProdGenSplitCloneInfoList
          WebProdGenSplitCloneInfo curWebProdGenSplitCloneInfo = new WebProdGenSplitCloneInfo("SPLIT", selAttrNameList);   
          // Only items whose recorded split/clone list contains a SPLIT entry with the same
          // attribute list count as results of this split. Items from other splits or from clones
          // are ignored.
          WebProdGenSplitCloneInfoList webProdGenSplitCloneInfoList = null;
          while(iterator.hasNext()) {                 
            curCrItem = (CustomRepositoryItem) iterator.next();
            curCrItem.setFormatAttrHash(webProdAllAttrIdToObjMap);
            
            try{
              // An item whose attribute-list value cannot be parsed is skipped by the catch below,
              // and the scan goes on.
              webProdGenSplitCloneInfoList = new WebProdGenSplitCloneInfoList(
                curCrItem.getDataByFormatAttrName(webProdSplitCloneAttrsAttr.getName()));
              //getting record item that has webProdGenSplitCloneInfo in same attribute
              if(webProdGenSplitCloneInfoList != null && 
                webProdGenSplitCloneInfoList.hasSameWebProdGenSplitCloneInfo(curWebProdGenSplitCloneInfo) ){
                  
                // The item's own values for selAttrNameList give a key in the same "v1,v2," form
                // as the generated rows, so the two can be compared directly.
                key = getSplitRecordValCombKeyFromWebProd(curCrItem, false);
                curItemList = oldSplitWebProdRecordKeyToItemListMap.get(key);
                if(curItemList == null){
                  curItemList = new ArrayList<CustomRepositoryItem>();
                  oldSplitWebProdRecordKeyToItemListMap.put(key, curItemList);
                }
                curItemList.add(curCrItem);                    
              }
            }
            catch(Exception ex){
              ex.printStackTrace();      
            }                
          }
          
          // The next page starts one row after the current end, and later pages do not ask for a
          // total.
          startRow = endRow+1;
          endRow = endRow+PAGE_SIZE;       
          getTotalInd = false; 
          
          webRepoItemList = RepositoryLinkFacade.getInstance().getLinkedChildItemList(
            crItem, masterProdToWebProdLink,
            childUserPreference, includeAllDynamicAttr, textSearchConfig,
            doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow, bsession);            
    	  }         
      }    
      Long index = null;  
      
      ArrayList<String> tmpRowDataList = null;
      ArrayList<String> curRowDataList = null;
      
      String trace = "";
      // Rows are visited in generation order through the index map, so the display order follows
      // splitedWebProdAttrNameToValListList. Repeated parts such as "S|S" give two rows with the
      // same key, and the matched items are then listed once for each such row.
      for(long i=0; i<splitAttrValIndexToKeyMap.size(); i++){
        index = new Long(i);
        key = splitAttrValIndexToKeyMap.get(index);
        
        //get the data that are for display, e.g. split attribute values
        tmpRowDataList = splitAttrValKeyToRowDataListMap.get(key);                    
        curItemList = oldSplitWebProdRecordKeyToItemListMap.get(key); 
        
        // A key with existing items produces one display row per item. A key without any produces
        // a single row that marks a new item to be created.
        if(curItemList != null && curItemList.size() > 0){
          
          //if found existing item with the same splitAttributes split value combination, display that record
          for(int j=0; j<curItemList.size(); j++){
            curCrItem = curItemList.get(j);  
            //set the webProdItemId as rowPos
            curRowDataList = new ArrayList<String>();
            // An existing row starts with the item id and the trace value, followed by the split
            // values. doSplitForWebData reads the first column as the id of the item to update.
            curRowDataList.add(curCrItem.getItemId().toString());
            //set the trace value
            trace = "";
            if(webProdSplitCloneTraceAttr != null){
              trace = curCrItem.getDataByFormatAttrName(webProdSplitCloneTraceAttr.getName());
              if(trace == null){
                trace = "";
              }
            }
            curRowDataList.add(trace);
            curRowDataList.addAll(tmpRowDataList);
            
            webProdExistingMatchedRecodeRowNumToItemMap.put(curCrItem.getItemId(), curCrItem);              
            
            displaySplitItemDataRowList.add(curRowDataList);  
          } 
        }     
        else{
          //no existing item, add a new row to be created
          curRowDataList = new ArrayList<String>();          
          // A new row starts with "row_" plus the combination index, for example "row_3", and an
          // empty trace. doSplitForWebData parses the index back to find the combination.
          curRowDataList.add("row_"+String.valueOf(i));
          curRowDataList.add("");
          curRowDataList.addAll(tmpRowDataList);            
          
          displaySplitItemDataRowList.add(curRowDataList);  
        }            
              
      }           
    }
    catch (Exception ex) {
      // Any failure marks the split as not ready. splitRecord then creates nothing, even if some
      // display rows were already built.
      isOk = false;
      ex.printStackTrace();   
      errBuf.append(ex.getMessage());
    }    
    return isOk;
  }  
  
  /**
   * Returns the field itself, not a copy. The list is replaced on every split, and clear does not
   * reset it.
   */
  private ArrayList<ArrayList<String>> getDisplaySplitItemDataRowList(){
    return displaySplitItemDataRowList;
  }   
  
  /**
   * Returns true only when the item's recorded split/clone list ends with a CLONE entry whose
   * first attribute equals the first selected attribute. For example,
   * [["SPLIT",["Size"]],["CLONE",["Color"]]] with Color selected first gives true. A blank value,
   * bad JSON or an empty selection gives false.
   */
  private boolean checkWebProdPrevCloneActionInfo(CustomRepositoryItem webProdItem){
    try{      
      String splitCloneAttrsVal = webProdItem.getDataByFormatAttrName(webProdSplitCloneAttrsAttr.getName());
      if(splitCloneAttrsVal == null || splitCloneAttrsVal.equals("") ){
        return false;
      }
      JSONArray jarr = new JSONArray(splitCloneAttrsVal);
      //get the last item
      if(jarr == null || jarr.length() <= 0){
        return false;
      }
      // Only the last entry matters. Earlier actions are ignored whatever they recorded.
      JSONArray lastActionAttrsJarr = jarr.getJSONArray(jarr.length() -1);
      if(lastActionAttrsJarr == null || lastActionAttrsJarr.length() <= 0){
        return false;
      }
      //[0] is action, [1] is attribute list
      String actionVal = lastActionAttrsJarr.getString(0);
      if(!actionVal.equalsIgnoreCase("CLONE")){
        return false;
      }
      
      //get attrList, for clone!
      JSONArray lastCloneAttrsJarr = lastActionAttrsJarr.getJSONArray(1);
      if(lastCloneAttrsJarr == null || lastCloneAttrsJarr.length() <= 0){
        return false;
      }      
      String lastCloneAttr = lastCloneAttrsJarr.getString(0);      
      
      // Only the first attribute is compared, so a clone on [Color, Size] and one on [Color] count
      // as the same.
      if(!lastCloneAttr.equals(selAttrNameList.get(0))){
        return false;
      }
      appLogger.fine("same clone attr: "+selAttrNameList.get(0));
      
      return true;
    }
    catch(Exception ex){
      ex.printStackTrace();
      return false;
    }    
  }
  
  /**
   * Collects the existing web product items that count as clone candidates into
   * webProdExistingMatchedRecodeRowNumToItemMap, keyed by a running count from 0. Candidates are
   * the siblings under the same master item that either have no split entry, or belong to the same
   * split group as crItem when crItem was split. Returns false only on an exception.
   */
  private boolean getExistingClonedWebProdItems(StringBuffer errBuf){
    
    boolean isOk = true;
    
    try{            
      long matchedCount = 0;    
      // Both maps are replaced. Keys here are counts, not item ids, unlike the split scan.
      webProdExistingMatchedRecodeRowNumToItemMap = new HashMap<Long, CustomRepositoryItem>();
      webProdExistingNotMatchedRecodeRowNumToItemMap = new HashMap<Long, CustomRepositoryItem>();      
      
      //get all the matching product item based on the source master product
      CustomRepositoryItemList webRepoItemList = null;
      BuserPreference childUserPreference = null;  
      BuserPreference parentUserPreference = null;
      boolean includeAllDynamicAttr = false;
      BtextSearchConfig textSearchConfig = null;
      boolean doTextMarkUp = false;
            
      SearchCriteria singleFilter = null;
      SortCriteria singleSort = null;
      boolean getTotalInd = true;
      
      // Paging matches the split scan: 200 rows per request, starting at row 1.
      int PAGE_SIZE = 200;
      int startRow = 1;
      int endRow = PAGE_SIZE;   
      
      CustomRepositoryItem masterItem = null;                	      
      WebProdGenSplitCloneInfo selWebProdSplitInfo = null;
      String selWebProdSplitValsKey = "";
      WebProdGenSplitCloneInfoList webProdGenSplitCloneInfoList = null;
      String[] ss = varAttrNameToOrigValArrayMap.get(selAttrNameList.get(0));
  
      // In web product mode, the master item is found through the parent link first, and all of
      // its web product children, including crItem itself, are scanned. When there is no master
      // item the list stays null and nothing is matched.
      if(repoTypeCode == EPIMConstants.REPOSITORY_TYPE_WEB_PRODUCT){
        //web product: get the linked master product item first
        CustomRepositoryItemList masterRepoItemList = RepositoryLinkFacade.getInstance().getLinkedParentItemList(
          crItem,        
          masterProdToWebProdLink,
          parentUserPreference, includeAllDynamicAttr, textSearchConfig,
          doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow, bsession);
        // The first parent item is taken as the master item.
        if(masterRepoItemList != null && masterRepoItemList.getItems() != null && masterRepoItemList.getItems().size() > 0){
          masterItem = (CustomRepositoryItem) masterRepoItemList.getItems().get(0);
          webRepoItemList = RepositoryLinkFacade.getInstance().getLinkedChildItemList(
            masterItem,        
            masterProdToWebProdLink,
            childUserPreference, includeAllDynamicAttr, textSearchConfig,
            doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow, bsession); 
        }
                          
        // crItem's own split/clone history decides the filter. When it holds a split entry, only
        // siblings from the same split group can be cloned alongside it.
        webProdGenSplitCloneInfoList = new WebProdGenSplitCloneInfoList(
              crItem.getDataByFormatAttrName(webProdSplitCloneAttrsAttr.getName()));
        selWebProdSplitInfo = webProdGenSplitCloneInfoList.getSplitWebProdGenCloneInfo();
        selWebProdSplitValsKey = "";
        if(selWebProdSplitInfo != null){//has been split action before, only do clone action over the same split value combination data group            
          // The group key is crItem's values for the split's own attribute list. For example, a
          // split on [Size] with Size "M" gives "M,".
          selWebProdSplitValsKey = getWebProdRecordCombSplitKey(crItem, selWebProdSplitInfo.getAttrNameList());
        }
      }
      else{
        masterItem = crItem;
        webRepoItemList = RepositoryLinkFacade.getInstance().getLinkedChildItemList(
            masterItem,        
            masterProdToWebProdLink,
            childUserPreference, includeAllDynamicAttr, textSearchConfig,
            doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow, bsession);
      }
      
      CustomRepositoryItem curCrItem = null;
      String key = "";
      
      // The clone entry that the current selection would record. Its index in each item's list is
      // looked up below.
      WebProdGenSplitCloneInfo curWebProdGenSplitCloneInfo = new WebProdGenSplitCloneInfo("CLONE", selAttrNameList);   
      int sameCloneActionInfoIndex = -1;    
      WebProdGenSplitCloneInfo splitInfo = null;
      if(webRepoItemList != null && ((webRepoItemList.getTotalRows() != null && webRepoItemList.getTotalRows() > 0) ||
         (webRepoItemList.getTotalRows().intValue() == -1 && webRepoItemList.getItems().size() > 0) ) ){
        
        long totalItems = webRepoItemList.getTotalRows();  
        appLogger.fine("get webRepoItemList totalItems = "+totalItems);
      	  
      	int batchId = 0;    
      	// The same bounds as the split scan: stop on an empty page or once startRow passes a known
      	// total.
      	while(webRepoItemList != null && webRepoItemList.getItems() != null && webRepoItemList.getItems().size() > 0  &&
              (startRow <= totalItems || totalItems == -1 )){
          batchId += 1;
          appLogger.fine("batchId = "+batchId+" pageSize = "+PAGE_SIZE+" process webRepoItemList records startRow = "+startRow+" endRow = "+endRow+" cur size = "+webRepoItemList.getItems().size() );

          Iterator iterator = (Iterator) webRepoItemList.getItems().iterator();         
          
          while(iterator.hasNext()) {                 
            curCrItem = (CustomRepositoryItem) iterator.next();
            curCrItem.setFormatAttrHash(webProdAllAttrIdToObjMap);
            
            //check if it is same split action and same split attrs list
            webProdGenSplitCloneInfoList = new WebProdGenSplitCloneInfoList(
              curCrItem.getDataByFormatAttrName(webProdSplitCloneAttrsAttr.getName()));  
            // The split entry recorded on the candidate item, or null when the item was never
            // split.
            splitInfo = webProdGenSplitCloneInfoList.getSplitWebProdGenCloneInfo();            
            sameCloneActionInfoIndex = webProdGenSplitCloneInfoList.getSameWebProdGenCloneInfoIndex(curWebProdGenSplitCloneInfo);
            
            // In root mode the split group does not matter. Only the items that were never split
            // become candidates, and each one gets the next count as its key.
            if(repoTypeCode != EPIMConstants.REPOSITORY_TYPE_WEB_PRODUCT){
              //for master product, every existing record without split is matched
              if(splitInfo == null){
                //no split, add to clone candidate list
                webProdExistingMatchedRecodeRowNumToItemMap.put(new Long(matchedCount), curCrItem);
                  
                matchedCount += 1;
              }
              continue;   
            }
            //below for the scenario: repoTypeCode == 11 (web product)

            if(selWebProdSplitInfo == null){  
              //current web product does not have split action!
              
              if(splitInfo == null){
                //no split, add to clone candidate list
                webProdExistingMatchedRecodeRowNumToItemMap.put(new Long(matchedCount), curCrItem);
                  
                matchedCount += 1;
              }  
              continue;                       
            }                 
              
            // A failure while comparing one item is printed and that item is left out.
            try{
              //check whether current webProd has same split action data, if has, check if the same data group
              if(splitInfo != null && webProdGenSplitCloneInfoList.hasSameWebProdGenSplitCloneInfo(selWebProdSplitInfo) ){ 
                // The candidate's key is built from its own split attribute list, the same list
                // that produced selWebProdSplitValsKey, so the two compare field by field.
                key = getWebProdRecordCombSplitKey(curCrItem, splitInfo.getAttrNameList());            
                appLogger.fine("key = "+key+" selWebProdSplitValsKey = "+selWebProdSplitValsKey);
                // Only siblings whose values equal crItem's group values are added. For example,
                // if crItem has key "M,", an item with "L," is skipped.
                if(key.equals(selWebProdSplitValsKey)){                    
                  //add the data into webProd existing record list for clone
                  webProdExistingMatchedRecodeRowNumToItemMap.put(new Long(matchedCount), curCrItem);
                    
                  matchedCount += 1;
                }
              }
            }
            catch(Exception ex){
              ex.printStackTrace();      
            }            
          }
          
          // Advances the page window, and later pages skip the total-count query.
          startRow = endRow+1;
          endRow = endRow+PAGE_SIZE;       
          getTotalInd = false; 
          
          // Both branches page through the children of the master item. In root mode masterItem is
          // crItem itself.
          if(repoTypeCode == EPIMConstants.REPOSITORY_TYPE_WEB_PRODUCT){
            webRepoItemList = RepositoryLinkFacade.getInstance().getLinkedChildItemList(
              masterItem, masterProdToWebProdLink,
              childUserPreference, includeAllDynamicAttr, textSearchConfig,
              doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow, bsession);
          }
          else{
            webRepoItemList = RepositoryLinkFacade.getInstance().getLinkedChildItemList(
              crItem, masterProdToWebProdLink,
              childUserPreference, includeAllDynamicAttr, textSearchConfig,
              doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow, bsession);
          }
        }         
      }
    }
    catch (Exception ex) {
      // A failure marks the clone scan as failed. Candidates found before the failure stay in the
      // map.
      isOk = false;
      ex.printStackTrace();   
      errBuf.append(ex.getMessage());
    } 
    return isOk;   
  }  
  
    
  /**
   * get the split record combination key for each row of the split value combinations, and the split attribute values of that row
   * e.g. [key, rowDataList]
   * @param splitAttrValIndexToKeyMap row index to key
   * @param includeRestAttrs whether the rest variant attribute values are appended to the key
   * @param splitAttrValKeyToRowDataListMap key to row data
   */
  private void getSplitAttrValCombKeyToRowNumMap(HashMap<Long, String> splitAttrValIndexToKeyMap, 
    boolean includeRestAttrs, HashMap<String, ArrayList<String>> splitAttrValKeyToRowDataListMap){

    // Fills both maps from splitedWebProdAttrNameToValListList: row index to key, and key to
    // display values. Exceptions are printed, so the maps can be left partly filled.
    try{     
      ArrayList<HashMap<String, String>> curRowRecord = null;   
      String cellVal = "";    
      HashMap<String, String> curCellMap = null;
      
      StringBuffer keyBuf = null;
      // The rest key is computed once from crItem, because every row shares the master item's
      // values for the attributes that were not selected.
      String masterProdRestVariantValsCombKey = getRestVariantAttrsValCombKey(crItem);
      ArrayList<String> rowData = new ArrayList<String>();
      
      for(int row=0; row<splitedWebProdAttrNameToValListList.size(); row++){   
                
        rowData = new ArrayList<String>();
        curRowRecord = splitedWebProdAttrNameToValListList.get(row);
        
        keyBuf = new StringBuffer();
        // Key cells follow selAttrNameList order, and each cell is followed by ",".
        for(int i=0; i<curRowRecord.size(); i++){
          curCellMap = curRowRecord.get(i);
          //only one pair in curCellMap
          cellVal = curCellMap.values().iterator().next();
          keyBuf.append(cellVal);
          keyBuf.append(",");
          // Inserting at position 0 reverses the order. The row (S, Red) gets the key "S,Red," but
          // the display values [Red, S].
          rowData.add(0,cellVal);
        }
        
        // With rest attributes included, the key becomes something like "S,Red,_Cotton_". The only
        // caller passes false.
        if(includeRestAttrs){
          keyBuf.append("_");
          keyBuf.append(masterProdRestVariantValsCombKey);    
        }
  
        // Row indices are stored as Long, matching the Long lookups in
        // getAllCombinationSplitedWebProdItems.
        splitAttrValIndexToKeyMap.put(new Long(row), keyBuf.toString());
        
        splitAttrValKeyToRowDataListMap.put(keyBuf.toString(), rowData);
      }  
      return;
    }
    catch(Exception ex){
      // Partly filled maps are possible when this catch runs. The caller then shows only the rows
      // processed before the failure.
      ex.printStackTrace();
    }
    return;
  }
  
  /**
   * Builds a clone key from the whole original values of the selected attributes, followed by "_"
   * and the rest-value key of curItem. Color "Red|Blue" with rest value "M" gives "Red|Blue,_M_".
   * Without the flag only "_M_" remains.
   */
  private String getCloneAttrValCombKey(CustomRepositoryItem curItem, boolean checkCloneAttrFlag){
    
    String cloneAttrValCombKey = "";      
    StringBuffer keyBuf = new StringBuffer();
    
    try{ 
           
      String val = "";
      String attrName = "";
   
      // Values come from selCloneVattrNameToValMap, which loadCloneRecordInfo fills. A selected
      // name missing from that map is appended as the text "null" by StringBuffer.
      if(checkCloneAttrFlag){
        //get clone value combination
        for(int i=0; i<selAttrNameList.size(); i++){    
          attrName = selAttrNameList.get(i);
          val = selCloneVattrNameToValMap.get(attrName);
          keyBuf.append(val);
          keyBuf.append(",");
        }
      }
      //get rest variant value combination      
      String prodRestVariantValsCombKey = getRestVariantAttrsValCombKey(curItem);
      // The separator "_" is always present, so an empty rest key still leaves a trailing "_".
      keyBuf.append("_");
      keyBuf.append(prodRestVariantValsCombKey);
    }
    catch(Exception ex){
      ex.printStackTrace();
    }
    cloneAttrValCombKey = keyBuf.toString();     
    return cloneAttrValCombKey;
  }
  
  /**
   * Joins curcrItem's values for the attributes that were not selected, with "_" after each.
   * Material "Cotton" and Style empty give "Cotton__". An empty rest list gives "". The key is
   * assigned only after the loop, so an exception also gives "".
   */
  private String getRestVariantAttrsValCombKey(CustomRepositoryItem curcrItem){
    String restVariantAttrsValCombKey = "";
    // With no rest attributes, every item gets the same empty rest key, and the keys differ only
    // in their selected values.
    if(restVariantAttrNameList == null || restVariantAttrNameList.size() <= 0){
      return restVariantAttrsValCombKey;
    }    
    
    try{
    
      //rest attri value combination
      HashMap<String, String> dataMap =  curcrItem.getDataByFormatAttrName(restVariantAttrNameList);
      
      // A single lookup fetches all rest values, and a missing value counts as empty so that every
      // attribute keeps its position in the key.
      StringBuffer dataBuf = new StringBuffer();
      String name = "";
      String val = "";      
      for(int i=0; i<restVariantAttrNameList.size(); i++){
        name = restVariantAttrNameList.get(i);
        val = dataMap.get(name);
        if(val == null){
          val = "";
        }
        appLogger.fine(" name="+name+" val = "+val);
        dataBuf.append(val);
        dataBuf.append("_");
      }
      // Since the result is set only here, a key built from only some of the attributes can never
      // be returned.
      restVariantAttrsValCombKey = dataBuf.toString();
      dataBuf = null;
      appLogger.fine(" restVariantAttrsValCombKey="+restVariantAttrsValCombKey);
    }
    catch(Exception ex){
      ex.printStackTrace();
    }
    return restVariantAttrsValCombKey;    
  } 
  
  /**
   * Builds the "v1,v2," split key from an existing web product item's values for selAttrNameList,
   * in the same form as the generated row keys. On an exception the key holds only the values
   * appended so far.
   */
  private String getSplitRecordValCombKeyFromWebProd(CustomRepositoryItem curItem, boolean includeRestAttrs){    
           
    StringBuffer splitAttrValKeyStrBuf = new StringBuffer();   
    try{ 
      String attrName = "";
      String val = "";      
      
      // A single lookup returns a name-to-value map, and a missing value counts as empty.
      HashMap<String, String> webSplitAttrNameValMap =  curItem.getDataByFormatAttrName(selAttrNameList);     

      for(int k=0; k<selAttrNameList.size(); k++){
        attrName = selAttrNameList.get(k);
        val = webSplitAttrNameValMap.get(attrName);
        if(val == null){
          val = "";
        }
        splitAttrValKeyStrBuf.append(val);
        splitAttrValKeyStrBuf.append(",");
      }
      
      // Only used with false. Passing true adds "_" and the rest-value key, as in the generated
      // keys when rest attributes are included.
      if(includeRestAttrs){
        splitAttrValKeyStrBuf.append("_");  
        splitAttrValKeyStrBuf.append(getRestVariantAttrsValCombKey(curItem));  
      }
    }
    catch(Exception ex){
      ex.printStackTrace();
    }     
    return splitAttrValKeyStrBuf.toString();
  }
  
  /**
   * Builds the "v1,v2," key from the item's values for the given attribute list instead of the
   * current selection. For example, [Size, Color] with S and Red gives "S,Red,". It is used to
   * find siblings in the same split group.
   */
  private String getWebProdRecordCombSplitKey(CustomRepositoryItem curItem, ArrayList<String> curSplitAttrNameList){    
           
    StringBuffer splitAttrValKeyStrBuf = new StringBuffer();   
    try{ 
      String attrName = "";
      String val = "";            
      
      HashMap<String, String> webSplitAttrNameValMap =  curItem.getDataByFormatAttrName(curSplitAttrNameList);    
      for(int k=0; k<curSplitAttrNameList.size(); k++){
        attrName = curSplitAttrNameList.get(k);
        val = webSplitAttrNameValMap.get(attrName);
        if(val == null){
          val = "";
        }        
        splitAttrValKeyStrBuf.append(val);
        splitAttrValKeyStrBuf.append(",");
      }       
    }
    catch(Exception ex){
      ex.printStackTrace();
    }     
    return splitAttrValKeyStrBuf.toString();
  }
  
  /**
   * The item-side counterpart of getCloneAttrValCombKey. It reads the web product item's actual
   * values for the selected attributes instead of the cached originals, and then adds "_" and the
   * rest-value key.
   */
  private String getCloneRecordValCombKeyFromWebProd(CustomRepositoryItem curItem, 
                    boolean checkCloneAttrFlag){
    
    
    StringBuffer cloneAttrValKeyStrBuf = new StringBuffer();   
    try{ 
      String attrName = "";
      String val = "";
      
      // Without the flag the key is only "_" plus the rest values.
      if(checkCloneAttrFlag){
        //get clone value combination
        HashMap<String, String> webCloneAttrNameValMap =  curItem.getDataByFormatAttrName(selAttrNameList);
        
        for(int k=0; k<selAttrNameList.size(); k++){
          attrName = selAttrNameList.get(k);
          val = webCloneAttrNameValMap.get(attrName);
          if(val == null){
            val = "";
          }
          cloneAttrValKeyStrBuf.append(val);
          cloneAttrValKeyStrBuf.append(",");
        }
      }    
      //get rest variant value combination
      cloneAttrValKeyStrBuf.append("_");
      cloneAttrValKeyStrBuf.append(getRestVariantAttrsValCombKey(curItem));
    }
    catch(Exception ex){
      ex.printStackTrace();
    }    
    return cloneAttrValKeyStrBuf.toString();
  }

  /**
   * Carries out a split from the display rows. It creates an item for every "row_" row, and when
   * updateFlag is true it updates every matched existing item. The ids of all created or updated
   * items go into a saved set for makeJob(true). Returns the job id, or null when nothing was
   * touched or the job could not be stored. Per-item failures are logged and skipped.
   */
  private Long doSplitForWebData(boolean updateFlag)
  { 
    Long jobId = null;
    try{
      //generate the splited values to webProd
      HashMap<String, String> dataWebProdFmtAttrSysIdToValMap = new HashMap<String, String>();
      HashMap<Long, Long> joinParentToChildAttrIdMap = new HashMap<Long, Long>(); 
      HashMap<String, String> joinParentToChildAttrNameMap = new HashMap<String, String>(); 
      BlinkJoinCondition linkCondObj = null;          
      // Each link join condition copies crItem's parent attribute value into the web product child
      // attribute, so every new item carries the values that link it back to the master item.
      Iterator<BlinkJoinCondition> linkCondIter = masterProdToWebProdLink.getBlinkJoinConditions().iterator();
      BformatAttr pAttr = null;
      BformatAttr cAttr = null;
      CustomFormatAttrValue attrValObj= null;
      String val = "";
      while(linkCondIter.hasNext()){
        linkCondObj = linkCondIter.next();
        pAttr = linkCondObj.getBformatAttrByParentFormatAttrId();
        cAttr = linkCondObj.getBformatAttrByChildFormatAttrId();
        joinParentToChildAttrIdMap.put(pAttr.getFormatAttrId(), cAttr.getFormatAttrId());
        joinParentToChildAttrNameMap.put(pAttr.getName(), cAttr.getName());
        // Values are read straight from the item map by "F_" key. A missing entry or a null value
        // becomes an empty string.
        attrValObj = crItem.getItemMap().get("F_"+pAttr.getFormatAttrId().toString());
        val = "";
        if(attrValObj != null){
          val = attrValObj.getValue();
        }
        if(val == null){
          val = "";
        }
        //assume only one link chid has the same attribute with the parent
        dataWebProdFmtAttrSysIdToValMap.put("F_"+cAttr.getFormatAttrId().toString(), val);
      } 
      
      //split action value
      JSONArray jarr = new JSONArray();
      // New items get the action history ["SPLIT"].
      jarr.put("SPLIT");
      String curSplitAttrActionJsonVal = jarr.toString();
      
      //split action with the selected attribute names
      jarr = new JSONArray();
      // New items get the attribute history [["SPLIT",[names]]], for example
      // [["SPLIT",["Size","Color"]]]. The existing-item scan compares against this form.
      JSONArray newActionAttrsJarr = new JSONArray();
      newActionAttrsJarr.put("SPLIT");
      JSONArray newAttrsJarr = new JSONArray();
      for(int k=0; k<selAttrNameList.size(); k++){
        newAttrsJarr.put(selAttrNameList.get(k));
      }
      newActionAttrsJarr.put(newAttrsJarr);      
      jarr.put(newActionAttrsJarr);      
      String curSelSplitAttrNameJsonVal = jarr.toString();
      
      long updateCount = 0;
      long createCount = 0;
      HashMap<String, String> updateFormatAttrDataHash = new HashMap<String, String>();
      Iterator<String> variantAttrNameIter = varAttrNameList.iterator();
      String attrName = "";

      // Every variant value of the master item is copied into the base map for new items. The
      // selected attributes are overwritten per row below, and the others keep the master item's
      // value.
      while(variantAttrNameIter.hasNext()) {
        attrName = variantAttrNameIter.next();
        //get value for each split attribute
        val = varAttrNameToOrigValMap.get(attrName);
        if(val == null){
          val = "";
        }
        // Only the attributes that were not selected are written back on update, so an existing
        // item keeps its own split values.
        if(selAttrNameMap.get(attrName) == null) {            
          updateFormatAttrDataHash.put(attrName, val);
        }
                      
        dataWebProdFmtAttrSysIdToValMap.put(webProdAttrNAmeToSysIdMap.get(attrName), val);
      }      
      // The history attributes are set once, and every new item in this run shares the same
      // starting history.
      dataWebProdFmtAttrSysIdToValMap.put("F_"+webProdSplitCloneActionAttr.getFormatAttrId().toString(), curSplitAttrActionJsonVal);
      dataWebProdFmtAttrSysIdToValMap.put("F_"+webProdSplitCloneAttrsAttr.getFormatAttrId().toString(), curSelSplitAttrNameJsonVal);
      
      //master value set for site data
      String webProdDescAttrVal = "";
      // The master product description seeds the description of each new item. It stays empty
      // unless both description attributes exist.
      if(webProdDescFmtAttr != null && masterProductDescAttr != null){        
        attrValObj = crItem.getItemMap().get("F_"+masterProductDescAttr.getFormatAttrId().toString());
        if(attrValObj != null){
          webProdDescAttrVal = attrValObj.getValue();
        }        
      }
      
      ArrayList<Long> webProdItemIdList = new ArrayList<Long>();    
      long updated = 0;
      long created = 0;   
      ArrayList<HashMap<String, String>> curRowRecord = null;
      CustomRepositoryItem curWebProdCrItem = null;   
      
      /*add split vals to webProd item!!*/
      //for each selected webProdAttr's combination value 
      //assume value is single line or multi line with repeat separater
      
      String splitCloneActionAttrVal = "";
      String splitCloneAttrsVal = "";
      
      String rowOrItemIdStr = "";
      int row = 0;
      
      StringBuffer curWebProdDescValBuf = null;  
      HashMap<String, String> curCellMap = null;
      String cellVal = "";
      ArrayList<String> curRowDataList  = null;
      // Walks the display rows in order, so items are created and updated in the order the rows
      // were built.
      for(int i=0; i<displaySplitItemDataRowList.size(); i++){
         
        curRowDataList = displaySplitItemDataRowList.get(i);        
        rowOrItemIdStr = curRowDataList.get(0);
        
        // The first column tells the two kinds apart: "row_" marks a combination to create, and
        // anything else is an existing item id.
        if(rowOrItemIdStr.startsWith("row_")){          
          
          // "row_3" gives the index 3, which selects the fourth combination row.
          row = Integer.parseInt(rowOrItemIdStr.substring(4));
          
          // The description starts as the master description, and each split value is appended
          // after a space. "Tee" with S and Red gives "Tee S Red".
          curWebProdDescValBuf = new StringBuffer(webProdDescAttrVal == null ? "" : webProdDescAttrVal);
          curRowRecord = splitedWebProdAttrNameToValListList.get(row);
          pAttr = null;
                         
          for(int k=0; k<selAttrNameList.size(); k++){
            attrName = selAttrNameList.get(k);
            
            // Cell k belongs to selAttrNameList[k], because the rows were built attribute by
            // attribute in that order.
            curCellMap = curRowRecord.get(k);
            //only one value (one pair in map)
            cellVal = curCellMap.values().iterator().next();
            curWebProdDescValBuf.append(" ");
            curWebProdDescValBuf.append(cellVal);
            // The same map is reused for every row. Each row overwrites the selected attributes
            // and the description, and the other entries carry over unchanged.
            dataWebProdFmtAttrSysIdToValMap.put(webProdAttrNAmeToSysIdMap.get(attrName), cellVal);           
            
            appLogger.fine("webProdAttr name = "+attrName+" cellVal = "+cellVal);          
          }          
          
          if(webProdDescFmtAttr != null){            
            dataWebProdFmtAttrSysIdToValMap.put("F_"+webProdDescFmtAttr.getFormatAttrId().toString(), curWebProdDescValBuf.toString());         
          }
                                   
          boolean triggerExternalFunction = true;          
          try{
            // External triggers run on creation. A failure is logged and the row is skipped, so
            // the job covers only the items that were created.
            curWebProdCrItem = EpimCustomHelper.createItem(webProdRepoObj, dataWebProdFmtAttrSysIdToValMap, triggerExternalFunction,  bsession);
            
            created += 1;
            curWebProdCrItem.setFormatAttrHash(webProdAllAttrIdToObjMap);
            //create link for new webProdItem with optionType items
            handleWebProdToOptionTypeLink(curWebProdCrItem, true);
            // The id is recorded only after the item has been created and linked.
            webProdItemIdList.add(curWebProdCrItem.getItemId());
          }
          catch(Exception ex){
            ex.printStackTrace();
            appLogger.severe(ex);
          }             
        }
        else{
          //for existing item
          curWebProdCrItem = webProdExistingMatchedRecodeRowNumToItemMap.get(new Long(rowOrItemIdStr));
          // An id that is not in the matched map is reported on stderr and skipped.
          if(curWebProdCrItem == null){
            System.err.println("should not come here!!");
          }
          else{
            // When updateFlag is false, matched items are left untouched and are not added to the
            // job.
            if(updateFlag){
              //update end attributes
              try{
              
                curWebProdCrItem.setFormatAttrHash(webProdAllAttrIdToObjMap);
                curWebProdCrItem.setCurSession(bsession);                 
                
                splitCloneAttrsVal = curSelSplitAttrNameJsonVal;
                
                //append the split action to splitedClonedActionAttr and splitedClonedAttrsAttr
                try{
                  
                  // The existing action history is extended with "SPLIT". When it is blank, the
                  // history starts as ["SPLIT"].
                  splitCloneActionAttrVal = curWebProdCrItem.getDataByFormatAttrName(webProdSplitCloneActionAttr.getName());                  
                  if(splitCloneActionAttrVal != null && !splitCloneActionAttrVal.equals("")){
                    jarr = new JSONArray(splitCloneActionAttrVal);
                    jarr.put("SPLIT");                    
                    splitCloneActionAttrVal = jarr.toString();                    
                  }  
                  else{
                    splitCloneActionAttrVal = curSplitAttrActionJsonVal;
                  }
                  
                  // The existing attribute history is extended with the new SPLIT entry. If
                  // parsing fails, the catch keeps the fresh split history set above.
                  splitCloneAttrsVal = curWebProdCrItem.getDataByFormatAttrName(webProdSplitCloneAttrsAttr.getName());
                  if(splitCloneAttrsVal != null && !splitCloneAttrsVal.equals("")){
                    jarr = new JSONArray(splitCloneAttrsVal);
                  }
                  else{
                    jarr = new JSONArray();
                  }                  
                    
                  // The new entry has the same form as the one given to created items, so later
                  // scans treat created and updated items alike.
                  newActionAttrsJarr = new JSONArray();
                  newActionAttrsJarr.put("SPLIT");
                  newAttrsJarr = new JSONArray();
                  for(int k=0; k<selAttrNameList.size(); k++){
                    newAttrsJarr.put(selAttrNameList.get(k));
                  }
                  newActionAttrsJarr.put(newAttrsJarr);      
                  jarr.put(newActionAttrsJarr);               
                  
                  splitCloneAttrsVal = jarr.toString();
                }
                catch(Exception ex){
                  ex.printStackTrace();
                  appLogger.severe(ex);                  
                }  
                
                      
                //update splitCloneAttr with values into webProdItem
                updateFormatAttrDataHash.put(webProdSplitCloneActionAttr.getName(), splitCloneActionAttrVal);
                // updateFormatAttrDataHash is shared across items. These two keys are overwritten
                // for each item, and the variant values stay the same.
                updateFormatAttrDataHash.put(webProdSplitCloneAttrsAttr.getName(), splitCloneAttrsVal);
                
                boolean triggerExternalFunction = true;
                 
                // Triggers run on update as well. A failure skips the item's id and the count.
                curWebProdCrItem.updateItemDataByFormatAttrHash(updateFormatAttrDataHash, triggerExternalFunction);                                 
                                               
                updated += 1;
                webProdItemIdList.add(curWebProdCrItem.getItemId());
              }catch(Exception ex){
                ex.printStackTrace();
                appLogger.severe(ex);
              }              
            }             
          }
        }        
      }  
       
      appLogger.fine("webProdItem updateCount = "+updateCount+" Updated "+updated);      
      appLogger.fine("webProdItem createCount = "+createCount+" Created "+created+" webProdItemIdList size = "+webProdItemIdList.size());       
      
      // No job is queued when nothing was created or updated.
      if(webProdItemIdList.size() > 0){
        try{                           
          appLogger.fine("define webProdSku job here for webProdItemIdList size = "+webProdItemIdList.size() );
          // The saved set is created in the web product repository, and its id is the only item
          // list that the job receives.
          BsavedSet tmpWebProdItemSavedSet = SavedSetFacade.getInstance().createSavedSetAndAddItems(webProdRepoObj.getMasterRepository(), 
            webProdItemIdList, true, bsession);
          
          jobId = makeJob(true, tmpWebProdItemSavedSet);
        }
        catch(Exception ex){
          ex.printStackTrace();
          appLogger.severe(ex);
        }
      }         
    }    
    catch(Exception ex){
      ex.printStackTrace();
      appLogger.severe(ex);
    }
     
    return jobId;  
  }
  
  /**
   * Builds and stores one split/clone job for webProdSavedSet and returns the new job id. The job
   * and its history are stored only when the data hash could be built and the option link exists.
   * Otherwise, or on any exception, it returns null.
   */
  private Long makeJob(boolean isSplit, BsavedSet webProdSavedSet) {      
    boolean isValid = true;
    Long jobId = null;
    try{
      Timestamp ts = new Timestamp(System.currentTimeMillis());
    
      // The job targets the web product repository, is due immediately, starts with status new,
      // and is not set to execute automatically.
      Bjob job = new Bjob();
      job.setBmasterRepository(webProdRepoObj.getMasterRepository());
      job.setNextExecutionTime(new Timestamp(System.currentTimeMillis())); 
      job.setJobTypeCode(String.valueOf(EPIMConstants.JOB_TYPE_CODE_WEBPROD_SPLITCLONE));
      job.setStatus(new Long(EPIMConstants.JOB_STATUS_NEW));
      job.setAutoExecuteInd(new Long(0));
      
      job.setUserId(bsession.getBuser().getUserId());       
      job.setStartTime(ts);
      job.setBatchInd(new Long(0));
      
      JobXmlObj jobXmlObj = new JobXmlObj();
      try{        
        HashMap<String, String> addHash = new HashMap<String, String>();         
                     
        // For a split the job also gets the attribute ids, taken from the "F_" keys. For example,
        // "F_1234" and "F_5678" give ["1234","5678"]. A clone records only the action.
        if(isSplit){
          JSONArray ja = new JSONArray();          
          String attrName = "";
          String attrSysId = "";
          
          for(int i=0; i<selAttrNameList.size(); i++){
            attrName = selAttrNameList.get(i);
            attrSysId = webProdAttrNAmeToSysIdMap.get(attrName);            
            // Strips the two-character "F_" prefix to leave the numeric id as a string.
            ja.put(attrSysId.substring(2, attrSysId.length()));      
          }          
          addHash.put("SPLIT_CLONE_ACTION", "SPLIT");
          addHash.put("_SPLIT_CLONE_ATTRS", ja.toString());    
        }  
        else{
          addHash.put("SPLIT_CLONE_ACTION", "CLONE");
        }   
        // The source repository is the web product repository in web product mode, and otherwise
        // the parent repository of the web product link.
        if(repoTypeCode == EPIMConstants.REPOSITORY_TYPE_WEB_PRODUCT){
          addHash.put("_SPLIT_CLONE_ATTRS_SRC_REPO_ID", 
          webProdRepoObj.getMasterRepository().getRepositoryId().toString());   
        }  
        else{
          addHash.put("_SPLIT_CLONE_ATTRS_SRC_REPO_ID", 
          masterProdToWebProdLink.getBmasterRepository().getRepositoryId().toString());    //source is masterProduct          
        }    
        // The id of the item the action started from is always recorded.
        addHash.put("_SPLIT_CLONE_ATTRS_SRC_REPO_ORIG_ITEM_ID", crItem.getItemId().toString());
          
        // Without the option link the job is not stored, although the data hash is still built.
        if(webProdToMidWebOptionLink != null){          
          addHash.put("_SPLITCLONE_WEB_TO_MID_OPTION_LINK_ID", webProdToMidWebOptionLink.getLinkRelationshipId().toString()); 
        }
        else{
          isValid = false;
          appLogger.severe("webProdToMidWebOptionLink is null!!");
        }      
        // A null option type link makes this line throw, and the catch below then sets isValid to
        // false.
        addHash.put("_SPLITCLONE_WEB_TO_MID_OPTION_TYPE_LINK_ID", webProdToMidWebOptionTypeLink.getLinkRelationshipId().toString());                         
            
        // The saved set id and the hash are serialized together as the job's additional XML.
        jobXmlObj.setSavedSetId(webProdSavedSet.getSavedSetId());                  
        jobXmlObj.setDataHash(addHash);
        job.setAdditionalXmlData(ObjectXmlConvertor.toXml(jobXmlObj));
      }
      catch (Exception ex) {
        // When serialization fails, the XML is set to an empty string and no job is stored.
        isValid = false;
        ex.printStackTrace();
        appLogger.severe(ex);
        job.setAdditionalXmlData(new String());
      }   
        
      // The history row starts queued with all counters at zero, for the job processor to fill in.
      if(isValid){
        BjobHistory historyVO = new BjobHistory();
        historyVO.setJobDate(ts);
        historyVO.setBmasterRepository(webProdRepoObj.getMasterRepository());
        historyVO.setUserLogin(bsession.getBuser().getLogin());
        historyVO.setUserId(bsession.getBuser().getUserId());    
        historyVO.setStatus(EPIMConstants.JOB_HISTORY_STATUS_QUEUE);
        
        historyVO.setNumUpdates(new Long(0));
        historyVO.setNumErrors(new Long(0));
        historyVO.setProcessingCount(new Long(0));
        historyVO.setTotalItems(new Long(0));
              
        // The log file name includes the current time in milliseconds, so each job has its own
        // file.
        historyVO.setLogfile("WebProduct_SplitClone_"+System.currentTimeMillis()+".log");        
        historyVO.setAppserverJndi(envMgr.getConfig("jboss.context.url"));        
        historyVO.setJobTypeCode(String.valueOf(40));
        
        // The job and its history are stored in one call through JobsFacade.
        JobsFacade.getInstance().storeJobAndJobHistory(job, historyVO, bsession);     
        
        // The id is read from the job object after storing, so it is null unless
        // storeJobAndJobHistory sets it on the object.
        if(job != null){
          jobId = job.getJobId();
        }
      }
      else{
        appLogger.severe("No webProduct job defined due to invalid settings.");
      }
    }
    catch (Exception ex){
      isValid = false;      
      ex.printStackTrace();
      appLogger.severe(ex);
    }
    return jobId;  
  }
  
  /**
   * Links one web product item to every loaded option type record by creating one middle item for
   * each record. Each middle item holds the item's join values and the record's join values. When
   * isNewItemFlag is false, the old middle items that match the item's join values are deleted
   * first. All failures are printed, never thrown.
   */
  private void handleWebProdToOptionTypeLink(CustomRepositoryItem curWebProdCrItem, boolean isNewItemFlag){  
    int createdCount = 0;
    try{          
      // Without option type records there is nothing to link, so nothing is deleted or created.
      if(optionTypeRecordList == null || optionTypeRecordList.size() <= 0){
        return;
      }     
      
      //need to get webProdItem's optionTypeSelected Attributes, generate link between that to a whole set of optionType repository items
      BformatAttr midRepoAttr = null;
      String webProdAttrName = "";
      String val = "";
      Iterator<BformatAttr> attrIter = null;
      
      // Old links are removed only for existing items. New items cannot have links yet.
      if(!isNewItemFlag){
        //search and delete all the link items before create new ones
        attrIter = midOptionTypeRepoAttrToWebProdRepoAttrNameMap.keySet().iterator();
        // One equality condition per web product join attribute, matched against the middle
        // attribute's "F_" column.
        SearchCondition[] searchConditions = new SearchCondition[midOptionTypeRepoAttrToWebProdRepoAttrNameMap.size()];        
        int pos = 0;      
        while(attrIter.hasNext()){
          midRepoAttr = attrIter.next();
          webProdAttrName = midOptionTypeRepoAttrToWebProdRepoAttrNameMap.get(midRepoAttr);
          val = curWebProdCrItem.getDataByFormatAttrName(webProdAttrName);
          //freeSearch search columns
          searchConditions[pos] = new SearchCondition("F_"+midRepoAttr.getFormatAttrId().toString(), "=", val,  midRepoAttr.getDataType(), new Boolean(true));
          pos += 1;
        }
        
        // The conditions are combined with AND, so only middle items that match every join value
        // are deleted.
        boolean isANDIndicator = true;
        SortCriteria singleSort = null;
        boolean allowEventTrigger = false;
        String[] projections = null;
        CustomRepositoryItem curItem = null;
        // The search runs over the middle option type repository.
        CustomRepositoryItemList midItemList = EpimCustomHelper.searchRepositoryItemList(
            midOptionTypeRepo, searchConditions, isANDIndicator, projections, singleSort, bsession);     
        if(midItemList != null && midItemList.getItems() != null && midItemList.getItems().size() > 0){
          for(int i=0; i<midItemList.getItems().size(); i++){
            curItem = (CustomRepositoryItem) midItemList.getItems().get(i);
            try{
                // Deletion runs with events off. A failed delete is printed and the next item is
                // still deleted.
                RepositoryItemFacade.getInstance().deleteItem(curItem, allowEventTrigger, bsession);
            }
            catch(Exception ex){
              ex.printStackTrace();      
            }
          }  
        }      
      }      
          
      //create new link
      HashMap<String, String> midRepoFmtAttrSysIdToValMap = new HashMap<String, String>();      
      // The web product side of the join is filled once. The same map is reused for every record,
      // and only the option type keys change.
      attrIter = midOptionTypeRepoAttrToWebProdRepoAttrNameMap.keySet().iterator();
      while(attrIter.hasNext()){
        midRepoAttr = attrIter.next();
        webProdAttrName = midOptionTypeRepoAttrToWebProdRepoAttrNameMap.get(midRepoAttr);
        val = curWebProdCrItem.getDataByFormatAttrName(webProdAttrName);
        midRepoFmtAttrSysIdToValMap.put("F_"+midRepoAttr.getFormatAttrId().toString(), val);
      }
      
      CustomRepositoryItem optionTypeItemObj = null;
      String optionTypeAttrName = "";
      boolean validJoinValsFlag = false;
      // Each record produces at most one middle item.
      for(int i=0; i<optionTypeRecordList.size(); i++){
        optionTypeItemObj = optionTypeRecordList.get(i);     
        
        attrIter = midOptionTypeRepoAttrToOptionTypeRepoAttrNameMap.keySet().iterator();
        validJoinValsFlag = true;
        while(attrIter.hasNext()){
          midRepoAttr = attrIter.next();
          optionTypeAttrName = midOptionTypeRepoAttrToOptionTypeRepoAttrNameMap.get(midRepoAttr);
          val = optionTypeItemObj.getDataByFormatAttrName(optionTypeAttrName);          
          // A record with an empty join value is skipped, so a middle item with a blank key is
          // never created.
          if(val == null || val.equals("")){
            validJoinValsFlag = false;
            break;
          }
          // This overwrites the previous record's value under the same middle key, so each created
          // item gets only the current record's values.
          midRepoFmtAttrSysIdToValMap.put("F_"+midRepoAttr.getFormatAttrId().toString(), val);
        }
        if(!validJoinValsFlag){
          continue;
        }
      
        try{                   
          // createdCount counts only successful creations and is used only in the log line below.
          EpimCustomHelper.createItem(midOptionTypeRepo, midRepoFmtAttrSysIdToValMap, true,  bsession);
          createdCount += 1;
        }
        catch(Exception ex){
          ex.printStackTrace();      
        }         
      }          
    }catch(Exception ex){
      ex.printStackTrace();
    }
    
    appLogger.fine("newMidOptionTypeCrItem createdCount = "+createdCount);
  }  
    
  /**
   * Joins the values of the listed names with "_" after each, counting a missing value as empty.
   * [Size, Color] with {Size:S} gives "S__". A null or empty list gives "".
   */
  private static String getCombVattrValStr(ArrayList<String> attrNameList, HashMap<String, String> nameValMap){
    StringBuffer combValStrBuf = new StringBuffer();
    // Both return paths give the buffer's contents, which is "" when the list is empty.
    if(attrNameList != null && attrNameList.size() > 0){
      String name = "";
      String val = "";
      for(int i=0; i<attrNameList.size(); i++) {
        name = attrNameList.get(i);
        val = nameValMap.get(name);
        if(val == null){
          val = "";
        }
        combValStrBuf.append(val);
        combValStrBuf.append("_");
      }                  
      return combValStrBuf.toString(); 
    }        
    return combValStrBuf.toString();
  }
  
  /**
   * Creates new web product items and updates the existing ones based on selCloneCombValIds;
   * an id of "-1" stands for a new item, any other id is a key of webProdExistingMatchedRecodeRowNumToItemMap.
   */
  private Long doClone_Deprecated(String[] selCloneCombValIds){    
    
    Long jobId = null;
    try{
      // Does nothing when no clone attribute was loaded by loadCloneRecordInfo.
      if(selCloneVattrNameToValMap != null && selCloneVattrNameToValMap.size() > 0){
        
        // An empty id array means no work, so the method logs and returns null.
        if(selCloneCombValIds == null || selCloneCombValIds.length <= 0){
          appLogger.severe("No clone: selCloneCombValIds is empty and totalCloneNum: "+totalCloneNum);
          return jobId;
        }
     
        //append webProd attr value to dataWebProdFmtAttrSysIdToValMap
        ArrayList<Long> webProdItemIdList = new ArrayList<Long>();         
        
        // The base value map for new items and the update map for existing items are both built
        // once and shared by every item in the loop.
        HashMap<String, String> dataWebProdFmtAttrSysIdToValMap = new HashMap<String, String>();
        HashMap<String, String> updateFormatAttrDataHash = new HashMap<String, String>();        
          //the connected attribute values from the link join conditions
          BlinkJoinCondition linkCondObj = null;          
          Iterator<BlinkJoinCondition> linkCondIter = masterProdToWebProdLink.getBlinkJoinConditions().iterator();
          BformatAttr pAttr = null;
          BformatAttr webProdAttr = null;
          CustomFormatAttrValue attrValObj= null;
          String val = "";
          while(linkCondIter.hasNext()){
            linkCondObj = linkCondIter.next();
            pAttr = linkCondObj.getBformatAttrByParentFormatAttrId();
            webProdAttr = linkCondObj.getBformatAttrByChildFormatAttrId();
            val = "";
            // In web product mode crItem is itself a web product, so the child attribute is read
            // from it. In root mode the parent attribute is read from the master item.
            if(repoTypeCode == EPIMConstants.REPOSITORY_TYPE_WEB_PRODUCT){
              attrValObj = crItem.getItemMap().get("F_"+webProdAttr.getFormatAttrId().toString());
            }
            else{
              attrValObj = crItem.getItemMap().get("F_"+pAttr.getFormatAttrId().toString());
            }
            if(attrValObj != null){
              val = attrValObj.getValue();
            }
            if(val == null){
              val = "";
            }
            dataWebProdFmtAttrSysIdToValMap.put("F_"+webProdAttr.getFormatAttrId().toString(), val);            
          }          
            
        //return action
        JSONArray jarr = new JSONArray();    
        // A fresh history for new items: ["CLONE"] as the action and [["CLONE",[names]]] as the
        // attribute list.
        jarr.put("CLONE");
        String splitCloneActionVal = jarr.toString();       
        
        //start to generate value for webProdSplitCloneAttrsAttr and webProdSplitCloneActionAttr attribute 
        jarr = new JSONArray();    
        // The new attribute entry lists the selected clone attributes in selection order.
        JSONArray newActionAttrsJarr = new JSONArray();                  
        newActionAttrsJarr.put("CLONE");
        JSONArray newAttrsJarr = new JSONArray();
        for(int k=0; k<selAttrNameList.size(); k++){        
          newAttrsJarr.put(selAttrNameList.get(k));
        }
        
        newActionAttrsJarr.put(newAttrsJarr);
        jarr.put(newActionAttrsJarr);
        
        String splitCloneAttrsVal = jarr.toString();
        
        Iterator<String> variantAttrNameIter = varAttrNameList.iterator();
        String attrName = "";
        while(variantAttrNameIter.hasNext()) {
          attrName = variantAttrNameIter.next();
          //get value for each split attribute
          val = varAttrNameToOrigValMap.get(attrName);
          if(val == null){
            val = "";
          }
          // In root mode the master item's variant values are written back to existing items. In
          // web product mode the update map holds only the history attributes.
          if(repoTypeCode != EPIMConstants.REPOSITORY_TYPE_WEB_PRODUCT) {
            updateFormatAttrDataHash.put(attrName, val);
          }  
                      
          dataWebProdFmtAttrSysIdToValMap.put(webProdAttrNAmeToSysIdMap.get(attrName), val);          
        }                
        
        webProdExistingMatchedRecodeRowNumToItemMap.size();
        
        long newCount = 0;         
        
        long updated = 0;
        long created = 0;          
        String row = "";
        ArrayList<String> updateRowPosList = new ArrayList<String>();       
        // "-1" requests a new item, and any other id is the count key of a matched item. For
        // example, ["-1","-1","0"] gives two new items and updates candidate 0.
        for(int i=0; i<selCloneCombValIds.length; i++){          
          row = selCloneCombValIds[i];          
          // Counting creations first decides how many identical new items the loop below creates.
          if(row.equals("-1")){
            //new Creation
            newCount += 1;
          }
          else{
            updateRowPosList.add(row);             
          }
        }
        long updateCount = updateRowPosList.size(); 
        
        //master value set for site data
        String webProdDescAttrVal = "";
        
        String newSplitCloneActionVal = splitCloneActionVal;
        String newSplitCloneAttrsVal = splitCloneAttrsVal;
        
        // The description of new items comes from the master description in root mode and from
        // crItem's own description in web product mode.
        if(repoTypeCode != EPIMConstants.REPOSITORY_TYPE_WEB_PRODUCT){//only for master product         
          
          if(webProdDescFmtAttr != null && masterProductDescAttr != null){        
            attrValObj = crItem.getItemMap().get("F_"+masterProductDescAttr.getFormatAttrId().toString());
            if(attrValObj != null){
              webProdDescAttrVal = attrValObj.getValue();
            }        
          }
        }
        else{
          if(webProdDescFmtAttr != null){                  
            attrValObj = crItem.getItemMap().get("F_"+webProdDescFmtAttr.getFormatAttrId().toString());
            if(attrValObj != null){
              webProdDescAttrVal = attrValObj.getValue();
            }        
          }        
          
          //get current webProdSplitCloneActionAttr value
          String oldSplitCloneActionAttrVal = crItem.getDataByFormatAttrName(webProdSplitCloneActionAttr.getName());
          // In web product mode, new items continue crItem's history: "CLONE" is appended to the
          // action array instead of starting a new one.
          if(oldSplitCloneActionAttrVal != null && !oldSplitCloneActionAttrVal.equals("")){
            jarr = new JSONArray(oldSplitCloneActionAttrVal);
            jarr.put("CLONE");
            newSplitCloneActionVal = jarr.toString();   
          }
          //get current webProdSplitCloneAttrsAttr value
          String OldSplitCloneAttrsVal = crItem.getDataByFormatAttrName(webProdSplitCloneAttrsAttr.getName());
          // The attribute history is extended in the same way, so it keeps crItem's earlier SPLIT
          // entry, and the split-group filter in getExistingClonedWebProdItems still places the
          // new items in that group.
          if(OldSplitCloneAttrsVal != null && !OldSplitCloneAttrsVal.equals("")){
            jarr = new JSONArray(OldSplitCloneAttrsVal);
            
            newActionAttrsJarr = new JSONArray();                  
            newActionAttrsJarr.put("CLONE");
            newAttrsJarr = new JSONArray();
            for(int k=0; k<selAttrNameList.size(); k++){        
              newAttrsJarr.put(selAttrNameList.get(k));
            }
            
            newActionAttrsJarr.put(newAttrsJarr);
            jarr.put(newActionAttrsJarr);
                        
            newSplitCloneAttrsVal = jarr.toString();
          }  
        }
        
        //for web product, newSplitCloneActionVal, newSplitCloneAttrsVal might be changed
        dataWebProdFmtAttrSysIdToValMap.put("F_"+webProdSplitCloneActionAttr.getFormatAttrId().toString(), newSplitCloneActionVal);
        // Both history attributes are set once here, so all new items share one starting history.
        dataWebProdFmtAttrSysIdToValMap.put("F_"+webProdSplitCloneAttrsAttr.getFormatAttrId().toString(), newSplitCloneAttrsVal);             
        
        CustomRepositoryItem webProdItem = null;       
        
        String splitCloneActionAttrVal = "";
        
        String[] ss = varAttrNameToOrigValArrayMap.get(selAttrNameList.get(0));
        if(newCount > 0){
          
          boolean triggerExternalFunction = true;     
          
          // Every new item receives the same values, so the clones differ only in their generated
          // id.
          for(int j=0; j<newCount; j++){
                     
            try{
              
              //update web product description attribute
              if(webProdDescFmtAttr != null){
                // The description is set again on each pass, although it never changes within the
                // loop.
                dataWebProdFmtAttrSysIdToValMap.put("F_"+webProdDescFmtAttr.getFormatAttrId().toString(), webProdDescAttrVal);                   
              }
              webProdItem = EpimCustomHelper.createItem(webProdRepoObj, dataWebProdFmtAttrSysIdToValMap, triggerExternalFunction,  bsession);
              created += 1;
              
              webProdItem.setCurSession(bsession);
              webProdItem.setFormatAttrHash(webProdAllAttrIdToObjMap);
              //create link for new webProdItem with optionType items
              handleWebProdToOptionTypeLink(webProdItem, true);
              webProdItemIdList.add(webProdItem.getItemId());
            } 
            catch(Exception ex){
              ex.printStackTrace();
            }  
            
          }          
        }
        
        appLogger.fine("newCount = "+newCount+" Created "+created+" webProdItemIdList size = "+webProdItemIdList.size());  
        
        for(int i=0; i<updateRowPosList.size(); i++){
          
          // Each id is parsed as the Long count key from getExistingClonedWebProdItems. An unknown
          // key is skipped.
          webProdItem = webProdExistingMatchedRecodeRowNumToItemMap.get(new Long(updateRowPosList.get(i)));
          if(webProdItem != null){
            
            //update end attributes
            try{
              
              webProdItem.setFormatAttrHash(webProdAllAttrIdToObjMap);
              webProdItem.setCurSession(bsession);                           
              
              try{
                //update the existing data
                splitCloneActionAttrVal = webProdItem.getDataByFormatAttrName(webProdSplitCloneActionAttr.getName());
                // An existing item's own history is extended. When it is blank, the fresh clone
                // history is used.
                if(splitCloneActionAttrVal != null  && !splitCloneActionAttrVal.equals("")){
                  jarr = new JSONArray(splitCloneActionAttrVal);
                  jarr.put("CLONE");
                  splitCloneActionAttrVal = jarr.toString();   
                }
                else{
                  splitCloneActionAttrVal = splitCloneActionVal;  
                }
                
                //update the existing data
                splitCloneAttrsVal = webProdItem.getDataByFormatAttrName(webProdSplitCloneAttrsAttr.getName());           
                if(splitCloneAttrsVal != null && !splitCloneAttrsVal.equals("")){                    
                  
                  jarr = new JSONArray(splitCloneAttrsVal);
                }
                else{
                  jarr = new JSONArray();
                }
                  
                newActionAttrsJarr = new JSONArray();                  
                newActionAttrsJarr.put("CLONE");
                newAttrsJarr = new JSONArray();
                for(int k=0; k<selAttrNameList.size(); k++){
                  newAttrsJarr.put(selAttrNameList.get(k));
                }
                newActionAttrsJarr.put(newAttrsJarr);      
                jarr.put(newActionAttrsJarr);   
                
                splitCloneAttrsVal = jarr.toString();                
              }
              catch(Exception ex){
                ex.printStackTrace();              
              }  
                  
              //update splitCloneAttr with values into webProdItem
              updateFormatAttrDataHash.put(webProdSplitCloneActionAttr.getName(), splitCloneActionAttrVal);     
              // The shared update map carries the history for the current item only, and the next
              // item overwrites it.
              updateFormatAttrDataHash.put(webProdSplitCloneAttrsAttr.getName(), splitCloneAttrsVal);
              
              boolean triggerExternalFunction = true;
              webProdItem.updateItemDataByFormatAttrHash(updateFormatAttrDataHash, triggerExternalFunction); 
                     
              updated += 1;
              webProdItemIdList.add(webProdItem.getItemId());
            }
            catch(Exception ex){
              ex.printStackTrace();  
            }             
          }  
        }
        appLogger.fine("updateCount = "+updateCount +" Updated "+updated);      
        // No job is queued when nothing was created or updated.
        if(webProdItemIdList.size() > 0){
          try{                           
            BsavedSet tmpWebProdItemSavedSet = SavedSetFacade.getInstance().createSavedSetAndAddItems(webProdRepoObj.getMasterRepository(), 
              webProdItemIdList, true, bsession);
            appLogger.fine("define webProdSku job here for webProdItemIdList size = "+webProdItemIdList.size() );
            jobId = makeJob(false, tmpWebProdItemSavedSet);
          }
          catch(Exception ex){
            ex.printStackTrace();
          }
        }  
      }
      else{
        appLogger.severe("selCloneVattrNameToValMap is empty.");
      }
    } 
    catch(Exception ex){
      ex.printStackTrace();
    }
    
    return jobId;  
  }  
  /**
   * Creates curCloneCount new web product items, clamped, each copied from crItem's link and
   * variant values with a "byCount" clone history. Each new item is linked to the option type
   * records, and one job is queued over all of them. Returns the job id, or null when nothing was
   * created. Failures go to the log and to errBuf.
   */
  private Long doCloneByCount(long curCloneCount, StringBuffer errBuf) {      
    
    Long jobId = null;    
    
    long cloneCount = curCloneCount;
    try{
      
      // Clamping examples: 0 or less becomes 1, 50 with a maximum of 30 becomes 30, and 7 stays 7.
      if(cloneCount <= 0){
        cloneCount = 1;
      }
      else if(cloneCount > webProdGenFuncCloneMaxCount){
        cloneCount = webProdGenFuncCloneMaxCount;
      }
    }
    catch(Exception ex){
      ex.printStackTrace();    
      errBuf.append("Error: "+ex.getMessage()+" set loneCount to 1.");
      cloneCount = 1;
    }
    
    try{
      
      //append webProd attr value to dataWebProdFmtAttrSysIdToValMap
      ArrayList<Long> webProdItemIdList = new ArrayList<Long>();         
      
      HashMap<String, String> dataWebProdFmtAttrSysIdToValMap = new HashMap<String, String>();
      HashMap<String, String> updateFormatAttrDataHash = new HashMap<String, String>();
      
        //the connected attribute values from the link join conditions
        BlinkJoinCondition linkCondObj = null;          
        // Join values link each clone to the same master item. The source attribute depends on the
        // mode, as in doClone_Deprecated.
        Iterator<BlinkJoinCondition> linkCondIter = masterProdToWebProdLink.getBlinkJoinConditions().iterator();
        BformatAttr pAttr = null;
        BformatAttr webProdAttr = null;
        CustomFormatAttrValue attrValObj= null;
        String val = "";
        while(linkCondIter.hasNext()){
          linkCondObj = linkCondIter.next();
          pAttr = linkCondObj.getBformatAttrByParentFormatAttrId();
          webProdAttr = linkCondObj.getBformatAttrByChildFormatAttrId();
          val = "";
          // In web product mode the web product attribute is read, because crItem is a web
          // product. Otherwise the master product's parent attribute is read.
          if(repoTypeCode == EPIMConstants.REPOSITORY_TYPE_WEB_PRODUCT){
            attrValObj = crItem.getItemMap().get("F_"+webProdAttr.getFormatAttrId().toString());
          }
          else{
            attrValObj = crItem.getItemMap().get("F_"+pAttr.getFormatAttrId().toString());
          }
          
          if(attrValObj != null){
            val = attrValObj.getValue();
          }
          if(val == null){
            val = "";
          }
          dataWebProdFmtAttrSysIdToValMap.put("F_"+webProdAttr.getFormatAttrId().toString(), val);            
        }          
        
      // The action history for new items starts as ["CLONE"].
      JSONArray jarr = new JSONArray();
      jarr.put("CLONE");
      String splitCloneActionVal = jarr.toString();      
      
      //clone action with the "byCount" marker
      jarr = new JSONArray();    
      // A clone by count records the marker "byCount" instead of attribute names. The result is
      // [["CLONE",["byCount"]]].
      JSONArray newActionAttrsJarr = new JSONArray();                  
      newActionAttrsJarr.put("CLONE");
      JSONArray newAttrsJarr = new JSONArray();
      newAttrsJarr.put("byCount");
      newActionAttrsJarr.put(newAttrsJarr);
      
      jarr.put(newActionAttrsJarr);
      
      String splitCloneAttrsVal = jarr.toString();         
      
      Iterator<String> variantAttrNameIter = varAttrNameList.iterator();
      String attrName = "";
      // Every variant value of crItem is copied into the new items unchanged, since a clone by
      // count splits nothing.
      while(variantAttrNameIter.hasNext()) {
        attrName = variantAttrNameIter.next();
        //get value for each variant attribute
        val = varAttrNameToOrigValMap.get(attrName);
        if(val == null){
          val = "";
        }
        if(repoTypeCode != EPIMConstants.REPOSITORY_TYPE_WEB_PRODUCT) {
          updateFormatAttrDataHash.put(attrName, val);
        }  
                          
        dataWebProdFmtAttrSysIdToValMap.put(webProdAttrNAmeToSysIdMap.get(attrName), val);          
      }                
                  
      // newCount is never below 1 here, because of the clamp above.
      long newCount = cloneCount;  
      long created = 0;
          
      //master value set for site data
      String webProdDescAttrVal = "";
          
      String newSplitCloneActionVal = splitCloneActionVal;
      String newSplitCloneAttrsVal = splitCloneAttrsVal;
          
          
      // The description seed comes from the master description in root mode and from crItem's own
      // description in web product mode.
      if(repoTypeCode != EPIMConstants.REPOSITORY_TYPE_WEB_PRODUCT){//master product       
              
        if(webProdDescFmtAttr != null && masterProductDescAttr != null){        
          attrValObj = crItem.getItemMap().get("F_"+masterProductDescAttr.getFormatAttrId().toString());
          if(attrValObj != null){
            webProdDescAttrVal = attrValObj.getValue();
          }        
        }
      }
      else{
        if(webProdDescFmtAttr != null){                  
          attrValObj = crItem.getItemMap().get("F_"+webProdDescFmtAttr.getFormatAttrId().toString());
          if(attrValObj != null){
            webProdDescAttrVal = attrValObj.getValue();
          }        
        }        
              
        // In web product mode the clones continue crItem's action history with "CLONE" added, so
        // they stay in crItem's split group.
        String oldSplitCloneActionAttrVal = crItem.getDataByFormatAttrName(webProdSplitCloneActionAttr.getName());
        if(oldSplitCloneActionAttrVal != null && !oldSplitCloneActionAttrVal.equals("")){
          jarr = new JSONArray(oldSplitCloneActionAttrVal);
          jarr.put("CLONE");
          newSplitCloneActionVal = jarr.toString();   
        }
        // The attribute history gets a new byCount entry after crItem's earlier entries.
        String OldSplitCloneAttrsVal = crItem.getDataByFormatAttrName(webProdSplitCloneAttrsAttr.getName());
        if(OldSplitCloneAttrsVal != null && !OldSplitCloneAttrsVal.equals("")){
          jarr = new JSONArray(OldSplitCloneAttrsVal);
          newActionAttrsJarr = new JSONArray();                  
          newActionAttrsJarr.put("CLONE");
          newAttrsJarr = new JSONArray();
          newAttrsJarr.put("byCount");
          newActionAttrsJarr.put(newAttrsJarr);
          jarr.put(newActionAttrsJarr);
                  
          newSplitCloneAttrsVal = jarr.toString();
        }  
      }
          
      //for web product, newSplitCloneActionVal, newSplitCloneAttrsVal might be changed
      dataWebProdFmtAttrSysIdToValMap.put("F_"+webProdSplitCloneActionAttr.getFormatAttrId().toString(), newSplitCloneActionVal);
      // Both history attributes are set once and shared by every clone.
      dataWebProdFmtAttrSysIdToValMap.put("F_"+webProdSplitCloneAttrsAttr.getFormatAttrId().toString(), newSplitCloneAttrsVal);             
          
      CustomRepositoryItem webProdItem = null;   
      if(newCount > 0){
            
        boolean triggerExternalFunction = true;
            
        // Each iteration creates one item. A failure is added to errBuf and the loop continues, so
        // fewer than cloneCount items may be created.
        for(int j=0; j<newCount; j++){
                    
          try{                 
            //update web product description attribute
            if(webProdDescFmtAttr != null){                  
              dataWebProdFmtAttrSysIdToValMap.put("F_"+webProdDescFmtAttr.getFormatAttrId().toString(), webProdDescAttrVal);                   
            }
            // External triggers run for each created clone.
            webProdItem = EpimCustomHelper.createItem(webProdRepoObj, dataWebProdFmtAttrSysIdToValMap, triggerExternalFunction,  bsession);
            created += 1;
                
            webProdItem.setCurSession(bsession);
            webProdItem.setFormatAttrHash(webProdAllAttrIdToObjMap);
            //create link for new webProdItem with optionType items
            handleWebProdToOptionTypeLink(webProdItem, true);
            webProdItemIdList.add(webProdItem.getItemId());
          } 
          catch(Exception ex){
            ex.printStackTrace();
            appLogger.severe(ex);
            // Each failed creation adds its own message to errBuf.
            errBuf.append("Error: -- "+ex.getMessage());
          }              
        }          
      }    
      appLogger.fine("newCount = "+newCount+" Created "+created+" webProdItemIdList size = "+webProdItemIdList.size());      
          
      // The job is made only when at least one clone exists, and it always carries the CLONE
      // action.
      if(webProdItemIdList.size() > 0){
        try{                           
          BsavedSet tmpWebProdItemSavedSet = SavedSetFacade.getInstance().createSavedSetAndAddItems(webProdRepoObj.getMasterRepository(), 
            webProdItemIdList, true, bsession);
          appLogger.fine("define webProdSku job here for webProdItemIdList size = "+webProdItemIdList.size() );
          jobId = makeJob(false, tmpWebProdItemSavedSet);
        }
        catch(Exception ex){
          ex.printStackTrace();
          appLogger.severe(ex); 
          errBuf.append("Error: - "+ex.getMessage());
        }
      }  
    }
    catch(Exception ex){
      ex.printStackTrace();
      appLogger.severe(ex);  
      // Only failures outside the per-item loop reach this catch. Any items created before the
      // failure stay in the repository without a job.
      errBuf.append("Error: "+ex.getMessage());
    }    
    
    return jobId;  
  } 
  
  /**
   * clear the loaded data
   */
  private void clear(){          
    // Drops the session, the item, the links, the repositories and the loaded maps. Both entry
    // points call this just before returning. initFlag and the configuration fields keep their
    // values.
    bsession = null;
    repoTypeCode = 0;
    crItem = null;  
    //variant attribute name list, sorted
    varAttrNameList = new ArrayList<String>();    
    //attrnames and corresponding origin value pair
    varAttrNameToOrigValMap = new HashMap<String, String>();
    varAttrNameToOrigValArrayMap = new HashMap<String, String[]>();
      
    //repository links(based on the item, provide one link to repositories)    
    masterProdToWebProdLink = null;  
    masterProdToMidMasterOptionTypeLink = null;
    optionTypeToMidMasterOptionTypeLink = null;
    webProdToMidWebOptionTypeLink = null;
    optionTypeToMidWebOptionTypeLink = null;
    webProdToMidWebOptionLink = null;
    optionToMidWebOptionLink = null;
       
    //option type record list for current selected record item
    optionTypeRecordList = new ArrayList<CustomRepositoryItem>();  
    optionTypeIndexNameBeanList = new ArrayList<HashMap>(); 
    selOptionTypeIndexList = new ArrayList<String>();   
    
    /*list of selected  web product repository attribute names*/ 
    selAttrNameList = new ArrayList<String>();//list of selected attribute names, ordered for web generatation
    restVariantAttrNameList = new ArrayList<String>();//list of rest variant attributes
    
    masterProductDescAttr = null;
    
    //web product and web option repository for webData generate that using clone, splitAndClone type
    webProdRepoObj = null;
    webProdAllAttrIdToObjMap = null;
    webProdAttrNAmeToSysIdMap = null; 
    webProdDescFmtAttr = null;
    
    webProdSplitCloneActionAttr = null;//single line text, JSON string that specifies the split&clone action
    webProdSplitCloneAttrsAttr = null;//single line text, JSON string that specifies the split&clone attr names
    
    splitedWebProdAttrNameToValListList = new ArrayList<ArrayList<HashMap<String, String>>>();//row based.,list of rows of map of attrname and value pair
    
    webProdExistingMatchedRecodeRowNumToItemMap = null;
    webProdExistingNotMatchedRecodeRowNumToItemMap = null;
    
    selCloneVattrNameToValMap = new HashMap<String, String>();
    totalCloneNum = 0;
    
    /*input link info for auto webProd generation based on optionType*/
    //key is midLinkRepoAttr, value is the attribute name from webProdRepositry
    midOptionRepoAttrToWebProdRepoAttrNameMap = new HashMap<BformatAttr, String>();
    //key is midLinkRepoAttr, value is the attribute name from optionRepositry
    midOptionRepoAttrToOptionRepoAttrNameMap = new HashMap<BformatAttr, String>();
    
    midOptionTypeRepoAttrToWebProdRepoAttrNameMap = new HashMap<BformatAttr, String>();
    //key is midLinkRepoAttr, value is the attribute name from optionTypeRepositry
    midOptionTypeRepoAttrToOptionTypeRepoAttrNameMap  = new HashMap<BformatAttr, String>();  
    
    midOptionRepo = null;
    midOptionTypeRepo = null;
    optionTypeRepo = null;
      //the category attribute for the option type repository 
    optionTypeAdminAttr = null;  
    optionTypeAllAttrIdToObjMap = null;
    optionRepo = null;
    optionAllAttrIdToObjMap = null;
    
    optionTypeIndexToMapofOptionCombValstoOptionRecordMap =null;    
  }  
  
  /**
   * Orders attributes by name, with null attributes first, then attributes with a null name, then
   * the names in String order.
   */
  private class FormatAttrNameCompare implements Comparator<BformatAttr>{
    
    public FormatAttrNameCompare(){
      
    }
    
    /**
     * For example, null sorts before an attribute with a null name, which sorts before "Color",
     * which sorts before "Size".
     */
    public int compare(BformatAttr o1, BformatAttr o2){
      
      if(o1 == null){
        if(o2 == null){
          return 0;
        }
        else{
          return -1;          
        }        
      }
      
      if(o2== null){
        return 1;
      }
      
      // Two attributes with null names compare as equal, and a null name sorts before any real
      // name.
      if(o1.getName() == null){
        if(o2.getName() == null){
          return 0;
        }
        else{
          return -1;
        }        
      }
      
      
      if(o2.getName() == null){
        return 1;
      }
      
      // String.compareTo is case-sensitive, so "Size" sorts before "color" because upper-case
      // letters come first.
      return o1.getName().compareTo(o2.getName());    
    }    
    
  }   
}
