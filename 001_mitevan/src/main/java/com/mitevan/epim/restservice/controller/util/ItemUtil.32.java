package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.ImportStreamParamDTO;
import com.mitevan.epim.restservice.model.ItemExchangeEvent;
import com.mitevan.epim.restservice.model.ItemSearchNodeParamDTO;
import com.mitevan.epim.restservice.model.ItemSearchParamDTO;
import com.mitevan.epim.restservice.model.ItemTmpltSearchResultDTO;
import com.mitevan.epim.restservice.model.SearchConfigByNameDTO;
import com.mitevan.epim.shared.catalog.PubRepLinkrelNode;
import com.mitevan.epim.shared.catalog.PubSpecObj;
import com.mitevan.epim.shared.catalog.PubTotal;
import com.mitevan.epim.shared.catalog.PubUtil;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.TextSearchFacade;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Each ItemUtil gets its own facade instances from getNewInstance, while the PubUtil is shared by
 * all instances.
 */
public class ItemUtil extends BaseUtil {
 private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
 private TextSearchFacade tsf_ = TextSearchFacade.getNewInstance();
 private SavedSetFacade saf_ = SavedSetFacade.getNewInstance();
 private PubFacade pubf_ = PubFacade.getInstance();
 protected static PubUtil pubUtil = new PubUtil();
 /**
  * Runs a template-driven publish in json format and returns its counts. Search and filter entries
  * are keyed by node name, and each key is resolved against the template's tree.
  */
 public ItemTmpltSearchResultDTO searchItemByTemplate(ItemSearchParamDTO searchParamDTO, ItemExchangeEvent itemExchangeEvent
,  Bsession bs) throws Exception{
  // An empty template name is rejected, but a whitespace-only name is not; it goes on to the
  // lookup.
  if (searchParamDTO.getTemplateName()==null||searchParamDTO.getTemplateName().length()==0){
   throw new ObjRequiredException("templateName");
  }
  BpubContext pubContext = pubf_.getPubContext(searchParamDTO.getTemplateName(),true,bs);
  if (pubContext==null) {
   throw new ObjNotFoundException("Exchange template",searchParamDTO.getTemplateName());
  }
  // The map-rep check below reads the context returned by this id lookup, not the one returned by
  // the name lookup above.
  pubContext = pubf_.getPubContext(pubContext.getPubContextId(),bs);
  if (pubContext.getBpubContextMapReps()==null||pubContext.getBpubContextMapReps().size()==0) {
   throw new ObjNotFoundException("Repository","Publish template",pubContext.getName());
  }
  // Only the first map rep is used. If there are several, which one comes first depends on the
  // set's iteration order.
  com.mitevan.epim.shared.model.BpubContextMapRep pubContextMapRep = (com.mitevan.epim.shared.model.BpubContextMapRep) pubContext.getBpubContextMapReps().iterator().next();
  MasterDetailObject mro = this.rf_.getMasterDetail(pubContextMapRep.getBmasterRepository().getRepositoryId(),bs);
  if (mro==null){
   throw new ObjNotFoundException("Repository",pubContext.getBmasterRepository().getRepositoryId(),"exchange template");
  }
  HashSet<Blanguage> languageSet = null;
  // A null language set means no language restriction is passed on. One unknown or inaccessible
  // extension rejects the whole request.
  if (searchParamDTO.getLangExtList()!=null && searchParamDTO.getLangExtList().size()!=0){
   languageSet = new HashSet<Blanguage>();
   HashMap<String,Blanguage> userLangExtSet=DataCacheManager.getUserLangExtHash(bs);
   for (String langExt: searchParamDTO.getLangExtList()){
    Blanguage lang = userLangExtSet.get(langExt);
    if (lang==null) {
     throw new InvalidParamException("Language "+langExt+" does not exist or is not accessible to the user.");
    }
    languageSet.add(lang);
   }
  }
  PubRepLinkrelNode rootNode = pubUtil.getRootNodeFromCache(
                                                pubContext, 
                                                null,
                                                false,
                                                searchParamDTO.getDataRepoTypeInd(),
                                                bs,
                                                null);
  com.mitevan.epim.shared.catalog.ExportSpecObj expSpecObj = new com.mitevan.epim.shared.catalog.ExportSpecObj();
  expSpecObj.setIncludeCatAttr(searchParamDTO.getIncCatAttr());
  expSpecObj.setValidationInd(searchParamDTO.getValidationInd());
  expSpecObj.setPage(searchParamDTO.getPage());
  expSpecObj.setPageSize(searchParamDTO.getPageSize());
  expSpecObj.setQueueName(searchParamDTO.getQueueName());
  expSpecObj.setCorrelationId(searchParamDTO.getCorrelationId());
  if (searchParamDTO.getSearchHash()!=null){
   for (String nodeName: searchParamDTO.getSearchHash().keySet()){
    PubRepLinkrelNode node = null;
    // A null or empty node name refers to the root node. Any other name must resolve on the tree,
    // or the request fails.
    if (nodeName==null||nodeName.length()==0){
     node = rootNode;
    } else {
     node = pubUtil.getNodeOnTree(rootNode, nodeName);
    }
    if (node==null) {
     throw new ObjNotFoundException("Node",nodeName);
    }
    ItemSearchNodeParamDTO searchParam = (ItemSearchNodeParamDTO)searchParamDTO.getSearchHash().get(nodeName);
    if (searchParam.getSavedSetNameList()!=null){
     for (String name: searchParam.getSavedSetNameList()){
      // Saved sets and search configs are looked up within the node's master repository. An
      // unknown name fails the whole request.
      com.mitevan.epim.shared.model.BsavedSet obj = this.saf_.getSavedSet(name,node.getLinkedRepo().getMasterRepository().getRepositoryId(),bs);
      if (obj==null){
       throw new ObjNotFoundException("Savedset",name,"Repository",node.getLinkedRepo().getMasterRepository().getName());
      }
      expSpecObj.addSearchSavedSetToList(nodeName, obj);
     }
    }
    if (searchParam.getSearchConfigNameList()!=null){
     for (String name: searchParam.getSearchConfigNameList()){
      com.mitevan.epim.shared.model.BtextSearchConfig obj = this.tsf_.getTextSearchConfigByName(name,null,node.getLinkedRepo().getMasterRepository().getRepositoryId(),null,bs);
      if (obj==null){
       throw new ObjNotFoundException("Search Config",name,"Repository",node.getLinkedRepo().getMasterRepository().getName());
      }
      expSpecObj.addSearchSearchConfigToList(nodeName, obj);
     }
    }
    if (searchParam.getSearchConfigList()!=null){
     for (SearchConfigByNameDTO dto: searchParam.getSearchConfigList()){
      ArrayList<com.mitevan.epim.shared.model.BtextSearchConfig> textSearchConfigList = this.getTextSearchConfigListFromNameParam(
                                searchParam.getSearchConfigList(), 
                                node.getLinkedRepo(),
                                bs
        );
      if (textSearchConfigList!=null) {
       for (com.mitevan.epim.shared.model.BtextSearchConfig ts: textSearchConfigList) {
        expSpecObj.addSearchSearchConfigToList(nodeName, ts);
       }
      }
     }
    }
   }
  }
  if (searchParamDTO.getFilterHash()!=null){
   for (String nodeName: searchParamDTO.getFilterHash().keySet()){
    PubRepLinkrelNode node = null;
    if (nodeName==null||nodeName.length()==0){
     node = rootNode;
    } else {
     node = pubUtil.getNodeOnTree(rootNode, nodeName);
    }
    if (node==null) {
     throw new ObjNotFoundException("Node",nodeName);
    }

    ItemSearchNodeParamDTO searchParam = (ItemSearchNodeParamDTO)searchParamDTO.getFilterHash().get(nodeName);
    if (searchParam.getSavedSetNameList()!=null){
     for (String name: searchParam.getSavedSetNameList()){
      com.mitevan.epim.shared.model.BsavedSet obj = this.saf_.getSavedSet(name, bs);
      expSpecObj.addFilterSavedSetToList(nodeName, obj);
     }
    }
    if (searchParam.getSearchConfigNameList()!=null){
     for (String name: searchParam.getSearchConfigNameList()){
      com.mitevan.epim.shared.model.BtextSearchConfig obj = this.tsf_.getTextSearchConfigByName(name, null, node.getLinkedRepo().getMasterRepository().getRepositoryId(),  null, bs);
      expSpecObj.addFilterSearchConfigToList(nodeName, obj);
     }
    }
   }
  }
  PubSpecObj pubSpecObj = new PubSpecObj();
  pubSpecObj.setPublicationContextId(pubContext.getPubContextId());
  pubSpecObj.setExchagneFormate("json");
  pubSpecObj.setExpSpecObj(expSpecObj);
  pubSpecObj.setJob(false);
  pubSpecObj.setLanguageSet(languageSet);
  pubSpecObj.setSavedSetType(searchParamDTO.getSavdSetRepoTypeInd()==null?null:searchParamDTO.getSavdSetRepoTypeInd().toString());
  Long dataRepoType = searchParamDTO.getDataRepoTypeInd();
  // A data repo type of 0 is passed to the publish spec as null, the same as no value. The root
  // node lookup above still received the raw value, including 0.
  if (dataRepoType!=null && dataRepoType.intValue()==0){
   dataRepoType = null;
  }
  pubSpecObj.setUserRepoTypeInd(dataRepoType);
  pubSpecObj.setSync(searchParamDTO.isSync());
  Long includeNullAttr = searchParamDTO.getIncNullAttr();
  // Null-value output is switched on only when the value is exactly 1. Any other value leaves the
  // publish spec default unchanged.
  if (includeNullAttr!=null && includeNullAttr.intValue()==1){
   pubSpecObj.setOutputNullAttrValue(true);
  }
  PubTotal pubTotal = new PubTotal();
  ArrayList<Long> outItemIdList = new ArrayList<Long>();
  com.mitevan.epim.shared.catalog.CatalogPublishEngine pubEngine = new com.mitevan.epim.shared.catalog.CatalogPublishEngine(bs);
  pubEngine.publishItem(pubSpecObj,outItemIdList,pubTotal,bs);
  // For async calls the event carries the session, the spec and the id list that publishItem
  // filled, so the exchange can continue later.
  if (!searchParamDTO.isSync()){
   itemExchangeEvent.setBsession(bs);
   itemExchangeEvent.setPubSpecObj(pubSpecObj);
   itemExchangeEvent.setItemIdList(outItemIdList);
  }
  ItemTmpltSearchResultDTO obj = new ItemTmpltSearchResultDTO();
  // The search total counts matched items, while the return total counts the items actually
  // published, which can be fewer because of paging.
  obj.setSearchTotal(pubTotal.getItemSearchTotal());
  obj.setReturnTotal(pubTotal.getItemTotal());
  return obj;
 }
 /**
  * Null, empty and whitespace-only strings all count as empty.
  */
 private boolean empty(String value) {
  boolean retValue = true;
  if (value != null && value.trim().length() > 0) {
   retValue = false;
  }
  return retValue;
 }
 
 /**
  * A null parameter object returns null without building a job.
  */
 public String importStream(ImportStreamParamDTO importStreamParamDTO,Bsession bs) throws Exception{
  if (importStreamParamDTO==null) {
   return null;
  }
  com.mitevan.epim.shared.model.extensions.JobXmlObj jobXmlObj = new com.mitevan.epim.shared.model.extensions.JobXmlObj();
  HashMap<String,Object> dataHash = new HashMap<String,Object>();
  // UTF-8 is used unless a non-blank encoding is supplied.
  dataHash.put("SYNC_ENCODING","UTF-8"); //default encoding
  if (!empty(importStreamParamDTO.getEncoding())) {
   dataHash.put("SYNC_ENCODING",importStreamParamDTO.getEncoding());
  }
  // SAVE_AS_SET is always present as "0" or "1". SYNC_USE_ITEM_ID, by contrast, is only added when
  // it is true.
  dataHash.put("SAVE_AS_SET","0");
  if (importStreamParamDTO.isSaveAsSetInd()){
   dataHash.put("SAVE_AS_SET","1");
  } 
  if (importStreamParamDTO.getSavedSetId()!=null){
   dataHash.put("SAVED_SET_ID",importStreamParamDTO.getSavedSetId());
  }
  if (!empty(importStreamParamDTO.getSavedSetName())){
   dataHash.put("SAVED_SET_NAME",importStreamParamDTO.getSavedSetName());
  }
  if (!empty(importStreamParamDTO.getSavedSetDesc())){
   dataHash.put("SAVED_SET_DESC",importStreamParamDTO.getSavedSetDesc());
  }
  // For language support...
  if (importStreamParamDTO.getLangExtList() != null && importStreamParamDTO.getLangExtList().size() > 0) {
  	String langExtList = StringUtils.convertListToString(importStreamParamDTO.getLangExtList());
	  dataHash.put("LANGUAGE_LIST", langExtList);
  }
  /*
   * Note: Default is NOT to allow external trigger.
   * Allow external trigger is if and only if the param value is true.
   */
  
  dataHash.put("SYNC_ALLOW_CUSTOM_TRIGGERS","0");
  if (importStreamParamDTO.getAllowExternalTrigger()){
   dataHash.put("SYNC_ALLOW_CUSTOM_TRIGGERS","1");
  }
  if (importStreamParamDTO.getUseItemId()){
   dataHash.put("SYNC_USE_ITEM_ID","1");
  }
  /*
   * validate after sync is set on jobXmlObj
   */
  if (importStreamParamDTO.isValidateAfter()){
   jobXmlObj.setValidateAfterSyncInd(new Long(1));
  } else if (importStreamParamDTO.isValidateConcurrently()){
   dataHash.put("_VALIDATE_CONCURRENTLY","1");
  }
  jobXmlObj.setDataHash(dataHash);
  /*
   * Lookup the pub context by name and get the id to set.
   * Without a pub context, nothing is imported.
   */
  BpubContext pc = PubFacade.getInstance().getPubContext(importStreamParamDTO.getExchangePubContextName(),true,bs);
  if (pc==null) {
   return null;
  }
  jobXmlObj.setPubContextId(pc.getPubContextId());
  String resultStatus = JobsFacade.getInstance().importStream(jobXmlObj,importStreamParamDTO.getJsonStringifyData(),bs);
  return resultStatus;
 }

 /**
  * Returns null for a null name parameter. Otherwise it checks each attribute's operator against
  * the master repository or the item state, and throws on the first invalid one.
  */
 private BtextSearchConfig getTextSearchConfigFromParam(SearchConfigByNameDTO searchConfigByName,
                         MasterDetailObject masterRepoObj, 
                         Bsession bs) throws Exception{
  BtextSearchConfig textSearchConfig = new BtextSearchConfig();
  long masterRepoId = masterRepoObj.getMasterRepository().getRepositoryId().longValue();
  if (searchConfigByName==null) return null;
  HashMap<Long,Blanguage> langHash = DataCacheManager.getUserLangHash(bs);
  if (langHash!=null) {
   langHash.keySet();
  }
  if (textSearchConfig.getBtextSearchConfigAttrs()!=null){
   for (BtextSearchConfigAttr searchConfigAttr : textSearchConfig.getBtextSearchConfigAttrs()){
    /*
     * Item state column -1 is the "any" attribute; any other value is a state column.
     */
    boolean isStateCol = false;
    // A null state column is treated like -1. Both go through attribute operator validation, not
    // state operator validation.
    if (searchConfigAttr.getItemStateColumn()!=null){
     if (searchConfigAttr.getItemStateColumn().intValue()==-1){
      isStateCol = false;
     } else {
      isStateCol = true;
         }
    }
    if (!isStateCol) {
     StringBuffer errMsg = new StringBuffer();
     if (!this.isValidOperator(searchConfigAttr, 
                  masterRepoObj, 
                  errMsg, 
                  bs)) {
      // When there is a format attribute, the message names the operator, its display form and the
      // attribute's id and name.
      if (searchConfigAttr.getBformatAttr()!=null){
       String errStr = "Text search operator "+
         searchConfigAttr.getSearchTypeCode()+" ("+
         EPIMConstants.getSearchOperatorForAll((int)searchConfigAttr.getSearchTypeCode().intValue())+
         ") is invalid for attribue with id "+
         searchConfigAttr.getBformatAttr().getFormatAttrId()+ 
         " ("+searchConfigAttr.getBformatAttr().getName()+")";
        // The language name is added only for a non-default language, meaning defaultInd is null
        // or 0.
        if (searchConfigAttr.getBlanguage()!=null&&
          (searchConfigAttr.getBlanguage().getDefaultInd()==null||searchConfigAttr.getBlanguage().getDefaultInd().intValue()==0)) {
         errStr+=" in language "+searchConfigAttr.getBlanguage().getName();
        }
       // Details reported by isValidOperator are appended after the generated message.
       if (errMsg.length()!=0) {
        errStr += ". "+errMsg.toString();
       }
       throw new InvalidParamException(errStr);
      } else {
       // Without a format attribute, an invalid operator only throws for the "any" column (-1).
       // Any other case passes through here without an error.
       if (searchConfigAttr.getItemStateColumn()!=null&&searchConfigAttr.getItemStateColumn().intValue()==-1){
        /*
         * with "any" as search column
         */
        throw new Exception(
                "Text search operator "+
                searchConfigAttr.getSearchTypeCode()+
                " is invalid for 'any' attribue");
       }
      }
     }
    } else {
     /*
      * with search column of state column
      */
     StringBuffer errMsg = new StringBuffer();
     if (!this.isValidStateOperator(
                searchConfigAttr,
                errMsg,
                bs
                )
            ){
      // The detail text from isValidStateOperator replaces the generated message whenever that
      // text is not empty.
      if (errMsg.length()!=0){
       throw new InvalidParamException(errMsg.toString());
      } else {
       String displayName = EPIMUtility.getItemStateName(searchConfigAttr.getItemStateColumn().intValue(), bs);
       throw new InvalidParamException(
          "Text search operator "+
          searchConfigAttr.getSearchTypeCode()+
          " is invalid for state column "+
          searchConfigAttr.getItemStateColumn() +
          " ("+displayName+")");
      }
     }
    }
   }
  }
  return textSearchConfig;
 }
}
