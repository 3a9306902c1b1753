/*
 * Loads and caches DAM configuration, then uses it to vet files dropped for import. getDamInfo
 * runs under a system session and finds exactly one repository for each of five DAM profile types.
 * It turns special-function format attributes into "F_<id>" column names on per-repository
 * "B_SNAPSHOT_<id>" tables, builds a file-extension code set map, and runs helpers that query
 * those tables for variant regex rules, variant image types, key/value settings and the default
 * image context. Problems are not thrown: each step appends to an error text and clears the valid
 * flag, and the three repository query helpers skip their queries once the info is invalid. The
 * shared instance_ holds the cache behind a synchronized getter, and validateDropFile and
 * validateFileRecordOnDamMaster read that cache to check a file name against the drop folder, the
 * allowed extensions and existing DAM master records.
 */
package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.PubDamInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.hibernate.SessionFactory;
import org.json.JSONObject;

public class DAMInfoFacade
  extends BaseFacade
{
  /**
   * Session factory obtained in the constructor; it stays null when DataAccessManager.getFactory
   * throws, because that exception is swallowed.
   */
  private SessionFactory factory;
  private static final String AUDIT_COMPONENT = "dam.facade";
  /**
   * Shared configuration source for the dam.* keys read below: the system-defined variant value,
   * the two code set names and the temp upload folder fallback.
   */
  private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
  /**
   * Eagerly created shared instance; its damInfo field is the cache read by getInstance callers
   * and by both validate methods.
   */
  private static DAMInfoFacade instance_ = new DAMInfoFacade();
  /**
   * Cached result of the last load; null until getDamInfo first runs, and replaced by a fresh
   * PubDamInfo object on every reload rather than updated in place.
   */
  private PubDamInfo damInfo = null;
  
  /**
   * Private so that callers go through getInstance or getNewInstance; a failure obtaining the
   * factory is ignored and leaves it null.
   */
  private DAMInfoFacade()
  {
    try
    {
      this.factory = DataAccessManager.getFactory();
    }
    catch (Exception e) {}
  }
  
  public static DAMInfoFacade getInstance()
  {
    return instance_;
  }
  
  /**
   * Returns a separate object with its own empty cache, so its first getDamInfo call always
   * performs a full load independent of the shared instance.
   */
  public static DAMInfoFacade getNewInstance()
  {
    return new DAMInfoFacade();
  }
  
  /**
   * Returns the cached info, reloading it when nothing is cached or refresh is true. The method is
   * synchronized on the instance, so on the shared object a second caller waits for a running load
   * to finish instead of seeing a half-filled result. Exceptions from the load are caught and
   * recorded through the valid flag and the error text, and the object is returned either way, so
   * callers must check isValid.
   */
  public synchronized PubDamInfo getDamInfo(boolean refresh)
  {
    if (this.damInfo == null || refresh)
    {
      ProfileFacade profileFacade = ProfileFacade.getNewInstance();
      RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
      
      // The new object is assigned before loading starts; if the load stops partway, the partly
      // filled object is still cached and returned until the next refresh.
      this.damInfo = new PubDamInfo();
      try
      {
        // Collects every problem found in this pass, each message ending in two spaces, so a
        // broken setup reports all missing pieces at once; it is merged into damInfo's error text
        // before the helper queries run.
        String errMsg = "";
        
        // All lookups in this load run under this system session rather than under a caller's
        // session.
        Bsession bsession = EPIMUtility.loginAsSystem();
        
        MasterDetailObject damLinkRepo = null;
        // Each DAM profile type must resolve to exactly one repository. Zero or several mark the
        // info invalid and leave the variable null, but loading continues so later checks still
        // add their messages; for example two matches yield "There are 2 Dam Link repository
        // found.  System allows only one.".
        List<BmasterRepository> repoList = repositoryFacade.getRepositoryListByProfileType("DAM_LINK", bsession);
        if ((repoList == null) || (repoList.size() == 0))
        {
          this.damInfo.setValid(false);
          errMsg = errMsg + "Dam Link repository not found.  ";
        }
        else if (repoList.size() > 1)
        {
          this.damInfo.setValid(false);
          errMsg = errMsg + "There are " + repoList.size() + " Dam Link repository found.  System allows only one.  ";
        }
        else
        {
          BmasterRepository repo = repoList.get(0);
          damLinkRepo = repositoryFacade.getMasterDetail(repo.getMasterRepositoryId(), bsession);
        }
        MasterDetailObject damMasterRepo = null;
        repoList = repositoryFacade.getRepositoryListByProfileType("DAM_MASTER", bsession);
        if ((repoList == null) || (repoList.size() == 0))
        {
          this.damInfo.setValid(false);
          errMsg = errMsg + "Dam Master repository not found.  ";
        }
        else if (repoList.size() > 1)
        {
          this.damInfo.setValid(false);
          errMsg = errMsg + "There are " + repoList.size() + " Dam Master repository found.  System allows only one.  ";
        }
        else
        {
          BmasterRepository repo = repoList.get(0);
          damMasterRepo = repositoryFacade.getMasterDetail(repo.getMasterRepositoryId(), bsession);
        }
        MasterDetailObject damConfigRepo = null;
        repoList = repositoryFacade.getRepositoryListByProfileType("DAM_CONFIG", bsession);
        if ((repoList == null) || (repoList.size() == 0))
        {
          this.damInfo.setValid(false);
          errMsg = errMsg + "Dam Config repository not found.  ";
        }
        else if (repoList.size() > 1)
        {
          this.damInfo.setValid(false);
          errMsg = errMsg + "There are " + repoList.size() + " Dam Config repository found.  System allows only one.  ";
        }
        else
        {
          BmasterRepository repo = repoList.get(0);
          damConfigRepo = repositoryFacade.getMasterDetail(repo.getMasterRepositoryId(), bsession);
        }
        MasterDetailObject damVariantsRepo = null;
        repoList = repositoryFacade.getRepositoryListByProfileType("DAM_VARIANTS", bsession);
        if ((repoList == null) || (repoList.size() == 0))
        {
          this.damInfo.setValid(false);
          errMsg = errMsg + "Dam Variants repository not found.  ";
        }
        else if (repoList.size() > 1)
        {
          this.damInfo.setValid(false);
          errMsg = errMsg + "There are " + repoList.size() + " Dam Variants repository found.  System allows only one.  ";
        }
        else
        {
          BmasterRepository repo = repoList.get(0);
          damVariantsRepo = repositoryFacade.getMasterDetail(repo.getMasterRepositoryId(), bsession);
        }
        // A null variant size repository makes getImageRegexRuleHashFromVariantSize return at
        // once, adding no message beyond the one added here.
        MasterDetailObject damVariantSizeRepo = null;
        repoList = repositoryFacade.getRepositoryListByProfileType("DAM_VARIANTS_SIZE", bsession);
        if ((repoList == null) || (repoList.size() == 0))
        {
          this.damInfo.setValid(false);
          errMsg = errMsg + "Dam Variant Size repository not found.  ";
        }
        else if (repoList.size() > 1)
        {
          this.damInfo.setValid(false);
          errMsg = errMsg + "There are " + repoList.size() + " Dam Variant Size repository found.  System allows only one.  ";
        }
        else
        {
          BmasterRepository repo = repoList.get(0);
          damVariantSizeRepo = repositoryFacade.getMasterDetail(repo.getMasterRepositoryId(), bsession);
        }
        // Snapshot tables are named from the repository id, so repository id 12 gives
        // B_SNAPSHOT_12. The helper queries read from these names, and a name stays unset when its
        // repository was not found.
        if (damLinkRepo != null) {
          this.damInfo.setDamLinkSnapShotTableName("B_SNAPSHOT_" + damLinkRepo.getMasterRepository().getRepositoryId());
        }
        if (damMasterRepo != null) {
          this.damInfo.setDamMasterSnapShotTableName("B_SNAPSHOT_" + damMasterRepo.getMasterRepository().getRepositoryId());
        }
        if (damConfigRepo != null) {
          this.damInfo.setDamConfigSnapShotTableName("B_SNAPSHOT_" + damConfigRepo.getMasterRepository().getRepositoryId());
        }
        if (damVariantsRepo != null) {
          this.damInfo.setDamVariantsSnapShotTableName("B_SNAPSHOT_" + damVariantsRepo.getMasterRepository().getRepositoryId());
        }
        if (damVariantSizeRepo != null) {
          this.damInfo.setDamVariantSizeSnapShotTableName("B_SNAPSHOT_" + damVariantSizeRepo.getMasterRepository().getRepositoryId());
        }
        // setLinkRepo must run before getDefaultContext in the Image Context step, which reads the
        // link repository's attribute mappings from damInfo. The config repository reaches only
        // its table name and the getDAMConfig call.
        this.damInfo.setLinkRepo(damLinkRepo);
        this.damInfo.setMasterRepo(damMasterRepo);
        this.damInfo.setVariantsRepo(damVariantsRepo);
        this.damInfo.setVariantSizeRepo(damVariantSizeRepo);
        
        RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
        
        // Attributes are located by a special-function code within the repository's profile. A
        // found attribute's column in the snapshot table is "F_" plus its format attribute id, so
        // id 305 becomes F_305; these names are spliced into the SQL built by the helpers and by
        // the validate methods.
        BformatAttr fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damLinkRepo, Long.valueOf(50L));
        if (fmtAttr == null)
        {
          this.damInfo.setValid(false);
          errMsg = errMsg + "Dam Link repository attribute for link to master repository is not found.  ";
        }
        else
        {
          this.damInfo.setLinkToMasterJoinAttrFNameInLink("F_" + fmtAttr.getFormatAttrId().intValue());
          this.damInfo.setLinkToMasterJoinAttrInLink(fmtAttr);
        }
        // This master-side join column is what validateDropFile and validateFileRecordOnDamMaster
        // compare against the file name.
        fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damMasterRepo, Long.valueOf(51L));
        if (fmtAttr == null)
        {
          this.damInfo.setValid(false);
          errMsg = errMsg + "Dam Master repository attribute for link to Dam Link repository is not found.  ";
        }
        else
        {
          this.damInfo.setLinkToMasterJoinAttrFNameInMaster("F_" + fmtAttr.getFormatAttrId().intValue());
        }
        fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damLinkRepo, Long.valueOf(42L));
        if (fmtAttr == null)
        {
          this.damInfo.setValid(false);
          errMsg = errMsg + "Dam Link repository attribute for Repository Name is not found.  ";
        }
        else
        {
          this.damInfo.setDamLinkAttrFNameRepoName("F_" + fmtAttr.getFormatAttrId().intValue());
          this.damInfo.setDamLinkAttrRepoName(fmtAttr);
        }
        fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damLinkRepo, Long.valueOf(53L));
        if (fmtAttr == null)
        {
          this.damInfo.setValid(false);
          errMsg = errMsg + "Dam Link repository attribute for Repository Id is not found.  ";
        }
        else
        {
          this.damInfo.setDamLinkAttrFNameRepoId("F_" + fmtAttr.getFormatAttrId().intValue());
          this.damInfo.setDamLinkAttrRepoId(fmtAttr);
        }
        fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damLinkRepo, Long.valueOf(48L));
        if (fmtAttr == null)
        {
          this.damInfo.setValid(false);
          errMsg = errMsg + "Dam Link repository attribute for Image Context is not found.  ";
        }
        else {
          // Only the code set id is kept from this lookup. The attribute is expected to carry a
          // code set; if getBcodeSet returns null, the resulting exception is caught at the end of
          // the method, which marks the info invalid and skips all later steps.
          this.damInfo.setImageContextgCodeSetId(fmtAttr.getBcodeSet().getCodeSetId());
        }
        fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damLinkRepo, Long.valueOf(43L));
        // The five key attributes are looked up one at a time; each missing one adds its own
        // message and clears the valid flag.
        if (fmtAttr == null)
        {
          this.damInfo.setValid(false);
          errMsg = errMsg + "Dam Link repository attribute for PK1 is not found.  ";
        }
        else
        {
          this.damInfo.setDamLinkAttrFNamePk1("F_" + fmtAttr.getFormatAttrId().intValue());
          this.damInfo.setDamLinkAttrPk1(fmtAttr);
        }
        fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damLinkRepo, Long.valueOf(44L));
        if (fmtAttr == null)
        {
          this.damInfo.setValid(false);
          errMsg = errMsg + "Dam Link repository attribute for PK2 is not found.  ";
        }
        else
        {
          this.damInfo.setDamLinkAttrFNamePk2("F_" + fmtAttr.getFormatAttrId().intValue());
          this.damInfo.setDamLinkAttrPk2(fmtAttr);
        }
        fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damLinkRepo, Long.valueOf(45L));
        if (fmtAttr == null)
        {
          this.damInfo.setValid(false);
          errMsg = errMsg + "Dam Link repository attribute for PK3 is not found.  ";
        }
        else
        {
          this.damInfo.setDamLinkAttrFNamePk3("F_" + fmtAttr.getFormatAttrId().intValue());
          this.damInfo.setDamLinkAttrPk3(fmtAttr);
        }
        fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damLinkRepo, Long.valueOf(46L));
        if (fmtAttr == null)
        {
          this.damInfo.setValid(false);
          errMsg = errMsg + "Dam Link repository attribute for PK4 is not found.  ";
        }
        else
        {
          this.damInfo.setDamLinkAttrFNamePk4("F_" + fmtAttr.getFormatAttrId().intValue());
          this.damInfo.setDamLinkAttrPk4(fmtAttr);
        }
        fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damLinkRepo, Long.valueOf(47L));
        if (fmtAttr == null)
        {
          this.damInfo.setValid(false);
          errMsg = errMsg + "Dam Link repository attribute for PK5 is not found.  ";
        }
        else
        {
          this.damInfo.setDamLinkAttrFNamePk5("F_" + fmtAttr.getFormatAttrId().intValue());
          this.damInfo.setDamLinkAttrPk5(fmtAttr);
        }
        // Looks up the same special function as the earlier Image Context step, this time
        // recording its column name and attribute; the default context is resolved only when the
        // attribute is found.
        fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damLinkRepo, Long.valueOf(48L));
        if (fmtAttr == null)
        {
          this.damInfo.setValid(false);
          errMsg = errMsg + "Dam Link repository attribute for Image Context is not found.  ";
        }
        else
        {
          this.damInfo.setDamLinkAttrFNameContext("F_" + fmtAttr.getFormatAttrId().intValue());
          this.damInfo.setDamLinkAttrContext(fmtAttr);
          
          // Runs its own database queries and does not touch the valid flag; on a query failure it
          // replaces damInfo's error text, and the local messages are appended to that text later.
          getDefaultContext(this.damInfo, fmtAttr, bsession);
        }
        fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damLinkRepo, Long.valueOf(49L));
        if (fmtAttr == null)
        {
          this.damInfo.setValid(false);
          errMsg = errMsg + "Dam Link repository attribute for Image Priority is not found.  ";
        }
        else
        {
          this.damInfo.setDamLinkAttrFNamePriority("F_" + fmtAttr.getFormatAttrId().intValue());
          this.damInfo.setDamLinkAttrPriority(fmtAttr);
        }
        fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damLinkRepo, Long.valueOf(52L));
        if (fmtAttr == null)
        {
          this.damInfo.setValid(false);
          errMsg = errMsg + "Dam Link repository attribute for Image Caption is not found.  ";
        }
        else
        {
          this.damInfo.setDamLinkAttrFNameCaption("F_" + fmtAttr.getFormatAttrId().intValue());
          this.damInfo.setDamLinkAttrCaption(fmtAttr);
        }
        // Alt Text and Default are optional: a missing one still adds a message but leaves the
        // valid flag alone, so a valid info can carry a non-empty error text.
        fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damLinkRepo, Long.valueOf(81L));
        if (fmtAttr == null)
        {
          errMsg = errMsg + "Dam Link repository attribute for Alt Text is not found.  ";
        }
        else
        {
          this.damInfo.setDamLinkAttrFNameAltText("F_" + fmtAttr.getFormatAttrId().intValue());
          this.damInfo.setDamLinkAttrAltText(fmtAttr);
        }
        fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damLinkRepo, Long.valueOf(82L));
        if (fmtAttr == null)
        {
          errMsg = errMsg + "Dam Link repository attribute for Default is not found.  ";
        }
        else
        {
          this.damInfo.setDamLinkAttrFNameDefault("F_" + fmtAttr.getFormatAttrId().intValue());
          this.damInfo.setDamLinkAttrDefault(fmtAttr);
        }
        // Gathers every attribute marked with this list function into two parallel lists, with
        // attribute names and their F_ column names at the same index. When the lookup returns
        // null the setters are skipped and damInfo keeps its own defaults.
        List<BformatAttr> fmtAttrList = repositoryDataFacade.findSpecialFunctionFmtAttrList(damLinkRepo, Long.valueOf(67L));
        if (fmtAttrList != null)
        {
          ArrayList<String> attrNameList = new ArrayList();
          ArrayList<String> attrFNameList = new ArrayList();
          for (BformatAttr attr : fmtAttrList)
          {
            attrNameList.add(attr.getName());
            attrFNameList.add("F_" + attr.getFormatAttrId().intValue());
          }
          this.damInfo.setDamLinkPubAttrNameList(attrNameList);
          this.damInfo.setDamLinkPubAttrFNameList(attrFNameList);
        }
        // File Path and Media Type are required on the master repository and clear the valid flag
        // when missing.
        fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damMasterRepo, Long.valueOf(41L));
        if (fmtAttr == null)
        {
          this.damInfo.setValid(false);
          errMsg = errMsg + "Dam Master repository attribute for File Path is not found.  ";
        }
        else
        {
          this.damInfo.setDamMasterAttrFilePath("F_" + fmtAttr.getFormatAttrId().intValue());
          this.damInfo.setDamMasterFilePath(fmtAttr);
        }
        fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damMasterRepo, Long.valueOf(83L));
        if (fmtAttr == null)
        {
          this.damInfo.setValid(false);
          errMsg = errMsg + "Dam Master repository attribute for Media Type is not found.  ";
        }
        else
        {
          this.damInfo.setDamMasterAttrMediaType("F_" + fmtAttr.getFormatAttrId().intValue());
          this.damInfo.setDamMasterMediaType(fmtAttr);
        }
        // Same list function as on the link repository, now applied to the master repository's
        // attributes.
        fmtAttrList = repositoryDataFacade.findSpecialFunctionFmtAttrList(damMasterRepo, Long.valueOf(67L));
        if (fmtAttrList != null)
        {
          ArrayList<String> attrNameList = new ArrayList();
          ArrayList<String> attrFNameList = new ArrayList();
          for (BformatAttr attr : fmtAttrList)
          {
            attrNameList.add(attr.getName());
            attrFNameList.add("F_" + attr.getFormatAttrId().intValue());
          }
          this.damInfo.setDamMasterPubAttrNameList(attrNameList);
          this.damInfo.setDamMasterPubAttrFNameList(attrFNameList);
        }
        // Appends this pass's messages to any text already on the new object rather than replacing
        // it.
        if (this.damInfo.getErrMsg() == null) {
          this.damInfo.setErrMsg(errMsg);
        } else {
          this.damInfo.setErrMsg(this.damInfo.getErrMsg() + errMsg);
        }
        // Order matters: each of these three helpers skips its query when damInfo is already
        // invalid, so a failure in the variant size step also suppresses the variant and config
        // queries. Their own lookup messages are appended, while their query failures overwrite
        // the error text.
        getImageRegexRuleHashFromVariantSize(this.damInfo, damVariantSizeRepo, bsession);
        
        getImageTypeHash(this.damInfo, damVariantsRepo, bsession);
        
        getDAMConfig(this.damInfo, damConfigRepo, bsession);
        
        // The code set name comes from configuration and defaults to FileExtension. A missing code
        // set leaves both the id and the extension map unset, and validateDropFile then accepts
        // any extension.
        String fileExtensionCodeSetName = envMgr.getConfig("dam.file.extension.code.set", "FileExtension");
        BcodeSet fileExtensionCodeSet = profileFacade.getCodeSet(fileExtensionCodeSetName, bsession);
        if (fileExtensionCodeSet != null)
        {
          this.damInfo.setFileExtensionCodeSetId(fileExtensionCodeSet.getCodeSetId());
          try
          {
            // Maps each code to a two-element array: index 0 holds the code's description, and
            // index 1 holds its thumbnailpath property value, filled in below, or null when there
            // is none.
            HashMap<String, String[]> fileExtensionMap = new HashMap();
            
            OrderedHashMap<String, BcodeSetDetail> cm = ProfileFacade.getInstance().getCodeSetDetailMap(fileExtensionCodeSet.getCodeSetId(), false, bsession);
            
            // Reverse index from code set detail id to code, needed because property values are
            // keyed by the detail's object id rather than by the code.
            HashMap<Long, String> cmIdToCode = new HashMap();
            
            ArrayList<Bproperty> codeSetPropertyList = (ArrayList)PropertyFacade.getInstance().getPropertyList("BcodeSet", fileExtensionCodeSet.getCodeSetId(), "sequenceNum", true, true, bsession);
            for (Map.Entry<String, BcodeSetDetail> entry : cm.entrySet())
            {
              String[] detail = new String[2];
              detail[0] = entry.getValue().getDescription();
              detail[1] = null;
              fileExtensionMap.put(entry.getKey(), detail);
              
              cmIdToCode.put(entry.getValue().getCodeSetDetailId(), entry.getKey());
            }
            Bproperty thumbnailpathProp = null;
            // Takes the first property defined on the code set whose name equals thumbnailpath,
            // ignoring case; null entries are skipped.
            for (Bproperty bproperty : codeSetPropertyList) {
              if ((bproperty != null) && (bproperty.getPropertyName().equalsIgnoreCase("thumbnailpath")))
              {
                thumbnailpathProp = bproperty;
                break;
              }
            }
            if (thumbnailpathProp != null)
            {
              ArrayList<Bproperty> propList = new ArrayList();
              propList.add(thumbnailpathProp);
              
              // Fetches values of that one property for BcodeSetDetail objects. A value whose
              // object id is not a detail of this code set finds no code and is ignored, as are
              // entries with a null id or a null value.
              ArrayList<BpropertyValue> propertyValObjList = (ArrayList)PropertyFacade.getInstance().getPropertyValueList(propList, "BcodeSetDetail", bsession);
              if ((propertyValObjList != null) && (propertyValObjList.size() > 0)) {
                for (BpropertyValue propValObj : propertyValObjList) {
                  if ((propValObj != null) && (propValObj.getObjectId() != null) && (propValObj.getPropertyValue() != null))
                  {
                    String code = cmIdToCode.get(propValObj.getObjectId());
                    if (code != null)
                    {
                      String[] detail = fileExtensionMap.get(code);
                      
                      detail[1] = propValObj.getPropertyValue();
                    }
                  }
                }
              }
            }
            // The map is stored only when every step above succeeded; an exception is logged and
            // leaves the map unset without marking the info invalid.
            this.damInfo.setFileExtensionMap(fileExtensionMap);
          }
          catch (Exception e)
          {
            getLogger().log(Level.SEVERE, "Error Loading DAM File Extension Code Set: " + fileExtensionCodeSetName);
          }
        }
        // Only the media type code set id is recorded; its details are not loaded here.
        String mediaTypeCodeSetName = envMgr.getConfig("dam.media.type.code.set", "MediaType");
        BcodeSet mediaTypeCodeSet = profileFacade.getCodeSet(mediaTypeCodeSetName, bsession);
        if (mediaTypeCodeSet != null) {
          this.damInfo.setMediaTypeCodeSetId(mediaTypeCodeSet.getCodeSetId());
        }
      }
      catch (CatalogException e)
      {
        // A CatalogException stops the rest of the load and marks the info invalid; messages still
        // held in the local errMsg are lost if the failure comes before they are merged into
        // damInfo.
        e.printStackTrace();
        this.damInfo.setValid(false);
      }
      catch (Exception e)
      {
        // Any other exception is handled the same way but without a stack trace, so the logged
        // error text may not explain the failure.
        this.damInfo.setValid(false);
      }
      // Logs once per load whenever the result is invalid, whatever the cause.
      if (!this.damInfo.isValid()) {
        getLogger().log(Level.SEVERE, "Error Loading DAM Config Repositories: " + this.damInfo.getErrMsg());
      }
    }
    return this.damInfo;
  }
  
  /**
   * Fills the image type map and the variant include and exclude regex maps from rows of the
   * variants snapshot table whose variant column equals the system-defined value. The name, image
   * type, output path and export path columns are required. The two regex columns are optional and
   * are found by special function or else by attribute name in the repository's profile. A missing
   * required column, or any earlier failure in the load, skips the query and only appends
   * messages.
   */
  private static void getImageTypeHash(PubDamInfo damInfo, MasterRepositoryObject damVariantsRepo, Bsession bsession)
    throws Exception
  {
    String errMsg = "";
    if (damInfo == null) {
      return;
    }
    // An unset or empty configuration value falls back to the literal SystemDefined.
    String systemDefined = envMgr.getConfig("dam.varints.attr.name.systemDefined");
    if ((systemDefined == null) || (systemDefined.length() == 0)) {
      systemDefined = "SystemDefined";
    }
    String variantFmtAttrFName = null;
    
    RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
    ProfileFacade profileFacade = ProfileFacade.getNewInstance();
    
    BformatAttr fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damVariantsRepo, Long.valueOf(36L));
    if (fmtAttr == null)
    {
      damInfo.setValid(false);
      errMsg = errMsg + "Dam Variants repository attribute for variant is not found.  ";
    }
    else
    {
      variantFmtAttrFName = "F_" + fmtAttr.getFormatAttrId().intValue();
    }
    String nameFmtAttrFName = null;
    fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damVariantsRepo, Long.valueOf(5L));
    if (fmtAttr == null)
    {
      damInfo.setValid(false);
      errMsg = errMsg + "Dam Variants repository attribute for Name is not found.  ";
    }
    else
    {
      nameFmtAttrFName = "F_" + fmtAttr.getFormatAttrId().intValue();
    }
    String imageTypeFmtAttrFName = null;
    fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damVariantsRepo, Long.valueOf(40L));
    if (fmtAttr == null)
    {
      damInfo.setValid(false);
      errMsg = errMsg + "Dam Variants repository attribute for Image Type is not found.  ";
    }
    else
    {
      imageTypeFmtAttrFName = "F_" + fmtAttr.getFormatAttrId().intValue();
    }
    String outputPathFmtAttrFName = null;
    fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damVariantsRepo, Long.valueOf(37L));
    if (fmtAttr == null)
    {
      damInfo.setValid(false);
      errMsg = errMsg + "Dam Variants repository attribute for output path is not found.  ";
    }
    else
    {
      outputPathFmtAttrFName = "F_" + fmtAttr.getFormatAttrId().intValue();
    }
    String zipPathFmtAttrFName = null;
    fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damVariantsRepo, Long.valueOf(38L));
    if (fmtAttr == null)
    {
      damInfo.setValid(false);
      errMsg = errMsg + "Dam Variants repository attribute for export path is not found.  ";
    }
    else
    {
      zipPathFmtAttrFName = "F_" + fmtAttr.getFormatAttrId().intValue();
    }
    String incRegexRuleFmtAttrFName = null;
    fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damVariantsRepo, Long.valueOf(84L));
    // Fallback by attribute name when no attribute carries the special function; if neither lookup
    // finds one, the regex column is left out of the query and its rule is read as null.
    if (fmtAttr == null) {
      fmtAttr = profileFacade.getFormatAttr("Regex Rule", damVariantsRepo.getMasterRepository().getBprofile().getProfileId(), bsession);
    }
    if (fmtAttr == null) {
      incRegexRuleFmtAttrFName = null;
    } else {
      incRegexRuleFmtAttrFName = "F_" + fmtAttr.getFormatAttrId().intValue();
    }
    String regexExcludeRuleFmtAttrFName = null;
    fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damVariantsRepo, Long.valueOf(85L));
    if (fmtAttr == null) {
      fmtAttr = profileFacade.getFormatAttr("RegexExcludeRule", damVariantsRepo.getMasterRepository().getBprofile().getProfileId(), bsession);
    }
    if (fmtAttr == null) {
      regexExcludeRuleFmtAttrFName = null;
    } else {
      regexExcludeRuleFmtAttrFName = "F_" + fmtAttr.getFormatAttrId().intValue();
    }
    // Reached with an invalid info either because a required lookup above failed or because an
    // earlier step of getDamInfo did; in both cases this method's messages are appended and no
    // query runs.
    if ((damInfo == null) || (!damInfo.isValid())) {
      if (damInfo.getErrMsg() == null) {
        damInfo.setErrMsg(errMsg);
      } else {
        damInfo.setErrMsg(damInfo.getErrMsg() + errMsg);
      }
      return;
    }
    PreparedStatement prepSt = null;
    ResultSet rs = null;
    
    CustomDbConnection customConnection = null;
   
    try
    {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      
      // Each column is aliased to its own name so the rows can be read by column name. With
      // columns F_10 to F_13, variant column F_9, table B_SNAPSHOT_7 and no regex attributes, the
      // query reads SELECT F_10 as F_10,F_11 as F_11,F_12 as F_12,F_13 as F_13 FROM B_SNAPSHOT_7
      // WHERE F_9='SystemDefined'.
      String queryStr = "SELECT " + nameFmtAttrFName + " as " + nameFmtAttrFName + "," + imageTypeFmtAttrFName + " as " + imageTypeFmtAttrFName + "," + outputPathFmtAttrFName + " as " + outputPathFmtAttrFName + "," + zipPathFmtAttrFName + " as " + zipPathFmtAttrFName;
      if (incRegexRuleFmtAttrFName != null) {
        queryStr = queryStr + "," + incRegexRuleFmtAttrFName + " as " + incRegexRuleFmtAttrFName;
      }
      if (regexExcludeRuleFmtAttrFName != null) {
        queryStr = queryStr + "," + regexExcludeRuleFmtAttrFName + " as " + regexExcludeRuleFmtAttrFName;
      }
      queryStr = queryStr + " FROM " + damInfo.getDamVariantsSnapShotTableName() + " WHERE " + variantFmtAttrFName + "='" + systemDefined + "'";
      
      prepSt = conn.prepareStatement(queryStr);
      rs = prepSt.executeQuery();
      // The map is created and stored on damInfo before the loop, so rows are added to the object
      // damInfo already holds.
      HashMap<String, HashMap<String, String>> imageTypeHash = damInfo.getImageTypeHash();
      if (imageTypeHash == null)
      {
        imageTypeHash = new HashMap();
        damInfo.setImageTypeHash(imageTypeHash);
      }
      while (rs.next())
      {
        String typeName = rs.getString(nameFmtAttrFName);
        String imageType = rs.getString(imageTypeFmtAttrFName);
        String outputPath = rs.getString(outputPathFmtAttrFName);
        String zipPath = rs.getString(zipPathFmtAttrFName);
        
        String incRegexRule = null;
        if (incRegexRuleFmtAttrFName != null) {
          incRegexRule = rs.getString(incRegexRuleFmtAttrFName);
        }
        String excRegexRule = null;
        if (regexExcludeRuleFmtAttrFName != null) {
          excRegexRule = rs.getString(regexExcludeRuleFmtAttrFName);
        }
        // Per-type record: the output path column is stored under inputAbsoluteFilePath and the
        // export path column under outputRelativeFilePath, together with the image type and both
        // raw rule strings, either of which may be null.
        HashMap<String, String> filePathHash = new HashMap();
        filePathHash.put("inputAbsoluteFilePath", outputPath);
        filePathHash.put("outputRelativeFilePath", zipPath);
        filePathHash.put("type", imageType);
        filePathHash.put("regexRule", incRegexRule);
        filePathHash.put("RegexExcludeRule", excRegexRule);
        
        // A repeated type name replaces the earlier record, while that type's regex maps below
        // keep accumulating across rows.
        imageTypeHash.put(typeName, filePathHash);
        
        HashMap<String, LinkedHashMap<String, Pattern>> varIncRegexRuleHash = damInfo.getVarIncRegexRuleHash();
        if (varIncRegexRuleHash == null)
        {
          varIncRegexRuleHash = new HashMap();
          damInfo.setVarIncRegexRuleHash(varIncRegexRuleHash);
        }
        LinkedHashMap<String, Pattern> patternRuleHash = (LinkedHashMap)varIncRegexRuleHash.get(typeName);
        if (patternRuleHash == null)
        {
          patternRuleHash = new LinkedHashMap();
          varIncRegexRuleHash.put(typeName, patternRuleHash);
        }
        // A blank or missing include rule empties every include pattern gathered so far for this
        // type, and a non-blank rule is added keyed by its text. For rows of type thumb with rules
        // a.*, blank and b.*, the map ends holding only b.*; repeating a rule text replaces its
        // entry in place.
        if ((incRegexRule == null) || (incRegexRule.trim().length() == 0))
        {
          patternRuleHash.clear();
        }
        else
        {
          // a single null key skips the rest of this row
          if (patternRuleHash.size() == 1)
          {
            String key = patternRuleHash.keySet().iterator().next();
            if (key == null) {
              continue;
            }
          }
          // An invalid expression makes Pattern.compile throw; the catch below then marks the info
          // invalid, overwrites its error text, and leaves the maps filled only up to this row.
          Pattern pattern = Pattern.compile(incRegexRule);
          patternRuleHash.put(incRegexRule, pattern);
        }
        HashMap<String, LinkedHashMap<String, Pattern>> varExcRegexRuleHash = damInfo.getVarExcRegexRuleHash();
        if (varExcRegexRuleHash == null)
        {
          varExcRegexRuleHash = new HashMap();
          damInfo.setVarExcRegexRuleHash(varExcRegexRuleHash);
        }
        patternRuleHash = (LinkedHashMap)varExcRegexRuleHash.get(typeName);
        if (patternRuleHash == null)
        {
          patternRuleHash = new LinkedHashMap();
          varExcRegexRuleHash.put(typeName, patternRuleHash);
        }
        // Exclude rules follow the same clear-or-add handling as include rules, in their own
        // per-type map.
        if ((excRegexRule == null) || (excRegexRule.trim().length() == 0))
        {
          patternRuleHash.clear();
        }
        else
        {
          if (patternRuleHash.size() == 1)
          {
            String key = patternRuleHash.keySet().iterator().next();
            if (key == null) {
              continue;
            }
          }
          Pattern pattern = Pattern.compile(excRegexRule);
          patternRuleHash.put(excRegexRule, pattern);
        }
      }
      // Reassigns the same map object that was already stored before the loop.
      damInfo.setImageTypeHash(imageTypeHash);
    }
    catch (Exception ex)
    {
      damInfo.setValid(false);
      damInfo.setErrMsg("Error getting image type from Dam Variants repository : " + ex.getMessage());
    }
    finally
    {
      // Close failures here are not caught and propagate to getDamInfo, whose general catch marks
      // the info invalid; only the connection release is guarded.
      if (rs != null) {
        rs.close();
      }
      if (prepSt != null) {
        prepSt.close();
      }
      try
      {
        if (customConnection != null) {
          customConnection.closeIfLocal();
        }
      }
      catch (Exception ignore) {}
    }
  }
  
  /**
   * Builds the variant size include and exclude regex maps keyed by each row's VariantName value.
   * Unlike getImageTypeHash, it finds columns only by attribute name in the repository's profile
   * and reads every row of the variant size snapshot table without a filter. A null repository
   * returns at once with no message of its own.
   */
  private static void getImageRegexRuleHashFromVariantSize(PubDamInfo damInfo, MasterRepositoryObject damVariantSizeRepo, Bsession bsession)
    throws Exception
  {
    String errMsg = "";
    if ((damInfo == null) || (damVariantSizeRepo == null)) {
      return;
    }
    String systemDefined = envMgr.getConfig("dam.varints.attr.name.systemDefined");
    if ((systemDefined == null) || (systemDefined.length() == 0)) {
      systemDefined = "SystemDefined";
    }
    RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
    ProfileFacade profileFacade = ProfileFacade.getNewInstance();
    
    String variantNameFmtAttrFName = null;
    
    // VariantName is required; the two regex attributes are optional, and their columns are left
    // out of the query when absent.
    BformatAttr fmtAttr = profileFacade.getFormatAttr("VariantName", damVariantSizeRepo.getMasterRepository().getBprofile().getProfileId(), bsession);
    if (fmtAttr == null)
    {
      damInfo.setValid(false);
      errMsg = errMsg + "Dam Variants repository attribute for regex rule is not found.";
    }
    else
    {
      variantNameFmtAttrFName = "F_" + fmtAttr.getFormatAttrId().intValue();
    }
    String incRegexRuleFmtAttrFName = null;
    fmtAttr = profileFacade.getFormatAttr("Regex Rule", damVariantSizeRepo.getMasterRepository().getBprofile().getProfileId(), bsession);
    if (fmtAttr == null) {
      incRegexRuleFmtAttrFName = null;
    } else {
      incRegexRuleFmtAttrFName = "F_" + fmtAttr.getFormatAttrId().intValue();
    }
    String excRegexRuleFmtAttrFName = null;
    fmtAttr = profileFacade.getFormatAttr("RegexExcludeRule", damVariantSizeRepo.getMasterRepository().getBprofile().getProfileId(), bsession);
    if (fmtAttr == null) {
      excRegexRuleFmtAttrFName = null;
    } else {
      excRegexRuleFmtAttrFName = "F_" + fmtAttr.getFormatAttrId().intValue();
    }
    if ((damInfo == null) || (!damInfo.isValid())) {
      if (damInfo.getErrMsg() == null) {
        damInfo.setErrMsg(errMsg);
      } else {
        damInfo.setErrMsg(damInfo.getErrMsg() + errMsg);
      }
      return;
    }
    PreparedStatement prepSt = null;
    ResultSet rs = null;
    
    CustomDbConnection customConnection = null;
    
    try
    {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      
      // With VariantName F_20, rule columns F_21 and F_22 and table B_SNAPSHOT_9, the query is
      // SELECT F_20 as F_20,F_21 as F_21,F_22 as F_22 FROM B_SNAPSHOT_9.
      String queryStr = "SELECT " + variantNameFmtAttrFName + " as " + variantNameFmtAttrFName;
      if (incRegexRuleFmtAttrFName != null) {
        queryStr = queryStr + "," + incRegexRuleFmtAttrFName + " as " + incRegexRuleFmtAttrFName;
      }
      if (excRegexRuleFmtAttrFName != null) {
        queryStr = queryStr + "," + excRegexRuleFmtAttrFName + " as " + excRegexRuleFmtAttrFName;
      }
      queryStr = queryStr + " FROM " + damInfo.getDamVariantSizeSnapShotTableName();
      
      prepSt = conn.prepareStatement(queryStr);
      rs = prepSt.executeQuery();
      // Both maps are created and stored before rows are read, so they exist on damInfo even when
      // the table is empty.
      HashMap<String, LinkedHashMap<String, Pattern>> incRegexRuleHash = damInfo.getVarSizeIncRegexRuleHash();
      if (incRegexRuleHash == null)
      {
        incRegexRuleHash = new HashMap();
        damInfo.setVarSizeIncRegexRuleHash(incRegexRuleHash);
      }
      HashMap<String, LinkedHashMap<String, Pattern>> excRegexRuleHash = damInfo.getVarSizeExcRegexRuleHash();
      if (excRegexRuleHash == null)
      {
        excRegexRuleHash = new HashMap();
        damInfo.setVarSizeExcRegexRuleHash(excRegexRuleHash);
      }
      while (rs.next())
      {
        String typeName = rs.getString(variantNameFmtAttrFName);
        
        String incRegexRule = null;
        if (incRegexRuleFmtAttrFName != null) {
          incRegexRule = rs.getString(incRegexRuleFmtAttrFName);
        }
        String excRegexRule = null;
        if (excRegexRuleFmtAttrFName != null) {
          excRegexRule = rs.getString(excRegexRuleFmtAttrFName);
        }
        // Patterns accumulate per variant name across rows in insertion order, keyed by rule text;
        // a blank rule clears what has been gathered for that name so far.
        LinkedHashMap<String, Pattern> incPatternRuleHash = (LinkedHashMap)incRegexRuleHash.get(typeName);
        if (incPatternRuleHash == null)
        {
          incPatternRuleHash = new LinkedHashMap();
          incRegexRuleHash.put(typeName, incPatternRuleHash);
        }
        if ((incRegexRule == null) || (incRegexRule.trim().length() == 0))
        {
          incPatternRuleHash.clear();
        }
        else
        {
          // a single null key skips the rest of this row
          if (incPatternRuleHash.size() == 1)
          {
            String key = incPatternRuleHash.keySet().iterator().next();
            if (key == null) {
              continue;
            }
          }
          // A malformed rule throws here and, through the catch below, ends processing of all
          // remaining rows.
          Pattern pattern = Pattern.compile(incRegexRule);
          incPatternRuleHash.put(incRegexRule, pattern);
        }
        LinkedHashMap<String, Pattern> excPatternRuleHash = (LinkedHashMap)excRegexRuleHash.get(typeName);
        if (excPatternRuleHash == null)
        {
          excPatternRuleHash = new LinkedHashMap();
          excRegexRuleHash.put(typeName, excPatternRuleHash);
        }
        // Exclude rules follow the same clear-or-add handling, in a separate per-name map.
        if ((excRegexRule == null) || (excRegexRule.trim().length() == 0))
        {
          excPatternRuleHash.clear();
        }
        else
        {
          if (excPatternRuleHash.size() == 1)
          {
            String key = excPatternRuleHash.keySet().iterator().next();
            if (key == null) {
              continue;
            }
          }
          Pattern pattern = Pattern.compile(excRegexRule);
          excPatternRuleHash.put(excRegexRule, pattern);
        }
      }
    }
    catch (Exception ex)
    {
      // Marks the info invalid and replaces, rather than appends to, its error text.
      damInfo.setValid(false);
      damInfo.setErrMsg("Error getting image type from Dam Variant Size repository : " + ex.getMessage());
    }
    finally
    {
      if (rs != null) {
        rs.close();
      }
      if (prepSt != null) {
        prepSt.close();
      }
      try
      {
        if (customConnection != null) {
          customConnection.closeIfLocal();
        }
      }
      catch (Exception ignore) {}
    }
  }
  
  /**
   * Chooses the default image context in this order. First comes a non-empty attrDefault on the
   * link repository's mapping for this attribute. If there is none and the attribute has no code
   * set, its non-blank column default is used. Otherwise the query below looks for a code flagged
   * through its DefaultContext property, and failing that takes the code set's first code by
   * sequence number. A query failure falls back to the non-blank column default. damInfo's link
   * repository must already be set.
   */
  private static void getDefaultContext(PubDamInfo damInfo, BformatAttr contextAttr, Bsession bsession)
    throws Exception
  {
    if (damInfo == null) {
      return;
    }
    if (contextAttr == null) {
      return;
    }
    if (damInfo.getLinkRepo().getBrepositoryFmtAttrMappingHash() != null)
    {
      // The mapping hash is keyed by format attribute id; an empty-string default counts as absent
      // and falls through to the code set checks.
      BrepositoryFmtAttrMapping mapping = damInfo.getLinkRepo().getBrepositoryFmtAttrMappingHash().get(contextAttr.getFormatAttrId());
      if ((mapping != null) && (mapping.getAttrDefault() != null) && 
        (!mapping.getAttrDefault().equals("")))
      {
        damInfo.setDefaultContext(mapping.getAttrDefault());
        return;
      }
    }
    // Without a code set there is nothing to query; a blank column default leaves defaultContext
    // unchanged.
    if ((contextAttr.getBcodeSet() == null) || (contextAttr.getBcodeSet().getCodeSetId() == null))
    {
      if ((contextAttr.getColumnDefault() != null) && (contextAttr.getColumnDefault().trim().length() > 0)) {
        damInfo.setDefaultContext(contextAttr.getColumnDefault());
      }
      return;
    }
    PreparedStatement prepSt = null;
    ResultSet rs = null;
    
    CustomDbConnection customConnection = null;
    try
    {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      
      // Joins the code set's property definitions to its detail rows and to each detail's property
      // values, keeping details whose DefaultContext value is 1, y, yes, t or true in any letter
      // case; YES and True match, while on or 2 do not. Both parameters are bound rather than
      // spliced in.
      String queryStr = "SELECT cd.CODE  FROM  B_PROPERTY AS p INNER JOIN  B_CODE_SET_DETAIL AS cd ON p.OBJECT_ID = cd.CODE_SET_ID INNER JOIN  B_PROPERTY_VALUE AS pv ON p.PROPERTY_ID = pv.PROPERTY_ID AND cd.CODE_SET_DETAIL_ID = pv.OBJECT_ID  WHERE (p.OBJECT_TYPE = 'BcodeSet') AND (cd.CODE_SET_ID = ?) AND (p.PROPERTY_NAME = ?) AND (pv.OBJECT_TYPE = 'BcodeSetDetail') AND    (LOWER(pv.PROPERTY_VALUE) = '1' OR     LOWER(pv.PROPERTY_VALUE) = 'y' OR     LOWER(pv.PROPERTY_VALUE) = 'yes' OR     LOWER(pv.PROPERTY_VALUE) = 't' OR     LOWER(pv.PROPERTY_VALUE) = 'true')";
      prepSt = conn.prepareStatement(queryStr);
      prepSt.setLong(1, contextAttr.getBcodeSet().getCodeSetId().longValue());
      prepSt.setString(2, "DefaultContext");
      rs = prepSt.executeQuery();
      String context = null;
      // Takes the first non-empty code returned; the query has no ORDER BY, so when several codes
      // are flagged the database's row order decides which one wins.
      while (rs.next())
      {
        context = rs.getString(1);
        if (rs.wasNull()) {
          context = null;
        }
        if ((context != null) && (context.length() > 0)) {
          break;
        }
      }
      // The first result set and statement are closed here so the same variables can hold the
      // fallback query; the finally block closes them again, which JDBC treats as a no-op on
      // closed objects.
      if (rs != null) {
        try
        {
          rs.close();
        }
        catch (Exception e) {}
      }
      if (prepSt != null) {
        try
        {
          prepSt.close();
        }
        catch (Exception e) {}
      }
      // no code flagged as default: fall back to the first code by sequence
      if (context == null)
      {
        // PostgreSQL limits rows with LIMIT and the other dialect uses TOP(1); both take the row
        // with the lowest SEQUENCE_NUM.
        if (DataAccessHelper.isPostgreSQL) {
          queryStr = "SELECT cd.CODE  FROM   B_CODE_SET_DETAIL AS cd   WHERE (cd.CODE_SET_ID = ?)  ORDER BY SEQUENCE_NUM ASC limit 1";
        } else {
          queryStr = "SELECT TOP(1) cd.CODE  FROM   B_CODE_SET_DETAIL AS cd   WHERE (cd.CODE_SET_ID = ?)  ORDER BY SEQUENCE_NUM ASC";
        }
        prepSt = conn.prepareStatement(queryStr);
        prepSt.setLong(1, contextAttr.getBcodeSet().getCodeSetId().longValue());
        rs = prepSt.executeQuery();
        while (rs.next())
        {
          context = rs.getString(1);
          if (rs.wasNull()) {
            context = null;
          }
          if ((context != null) && (context.length() > 0)) {
            break;
          }
        }
      }
      // May store null when the code set has no details or only empty codes, overwriting any
      // earlier value.
      damInfo.setDefaultContext(context);
    }
    catch (Exception ex)
    {
      // The error text is replaced but the valid flag is left as it was, so a failure here alone
      // does not make the info invalid.
      damInfo.setErrMsg("Error getting deafult image context type from code set of attribute tied to Dam Link repository : " + ex.getMessage());
      if ((contextAttr.getColumnDefault() != null) && (contextAttr.getColumnDefault().trim().length() > 0)) {
        damInfo.setDefaultContext(contextAttr.getColumnDefault());
      }
    }
    finally
    {
      // Close failures propagate to getDamInfo, where the general catch marks the info invalid.
      if (rs != null) {
        rs.close();
      }
      if (prepSt != null) {
        prepSt.close();
      }
      try
      {
        if (customConnection != null) {
          customConnection.closeIfLocal();
        }
      }
      catch (Exception ignore) {}
    }
  }
  
  /**
   * Reads every row of the config snapshot table into a key/value map on damInfo. Rows with a null
   * key are dropped, a null value becomes the empty string, and for a repeated key the row read
   * last wins. Both columns are required, and any earlier failure skips the query.
   */
  private static void getDAMConfig(PubDamInfo damInfo, MasterRepositoryObject damConfigRepo, Bsession bsession)
    throws Exception
  {
    String errMsg = "";
    if (damInfo == null) {
      return;
    }
    String keyFmtAttrFName = null;
    
    RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
    
    BformatAttr fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damConfigRepo, Long.valueOf(32L));
    if (fmtAttr == null)
    {
      damInfo.setValid(false);
      errMsg = errMsg + "Dam Config repository attribute for Key is not found.  ";
    }
    else
    {
      keyFmtAttrFName = "F_" + fmtAttr.getFormatAttrId().intValue();
    }
    String valueFmtAttrFName = null;
    fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(damConfigRepo, Long.valueOf(33L));
    if (fmtAttr == null)
    {
      damInfo.setValid(false);
      errMsg = errMsg + "Dam Config repository attribute for Value is not found.  ";
    }
    else
    {
      valueFmtAttrFName = "F_" + fmtAttr.getFormatAttrId().intValue();
    }
    if ((damInfo == null) || (!damInfo.isValid())) {
      if (damInfo.getErrMsg() == null) {
        damInfo.setErrMsg(errMsg);
      } else {
        damInfo.setErrMsg(damInfo.getErrMsg() + errMsg);
      }
      return;
    }
    PreparedStatement prepSt = null;
    ResultSet rs = null;
    
    CustomDbConnection customConnection = null;
    try
    {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      
      // Columns are aliased mykey and myval but read by position, so what matters is the order of
      // the two select items.
      String queryStr = "SELECT " + keyFmtAttrFName + " as mykey, " + valueFmtAttrFName + " as myval" + " FROM " + damInfo.getDamConfigSnapShotTableName();
      
      prepSt = conn.prepareStatement(queryStr);
      rs = prepSt.executeQuery();
      HashMap<String, String> configHash = new HashMap();
      while (rs.next())
      {
        String key = rs.getString(1);
        if (rs.wasNull()) {
          key = null;
        }
        String value = rs.getString(2);
        if (rs.wasNull()) {
          value = "";
        }
        if (key != null) {
          configHash.put(key, value);
        }
      }
      // Assigned only after all rows are read; when the query fails, the config map is not set.
      damInfo.setConfigHash(configHash);
    }
    catch (Exception ex)
    {
      // Marks the info invalid and replaces its error text.
      damInfo.setValid(false);
      damInfo.setErrMsg("Error getting image type from Dam Variants repository : " + ex.getMessage());
    }
    finally
    {
      if (rs != null) {
        rs.close();
      }
      if (prepSt != null) {
        prepSt.close();
      }
      try
      {
        if (customConnection != null) {
          customConnection.closeIfLocal();
        }
      }
      catch (Exception ignore) {}
    }
  }
  
  /**
   * Checks whether fileName can be dropped for import. It returns 0 for an invalid folder, name or
   * extension, 1 when the file is acceptable, 2 when it already exists in the drop folder, and 3
   * when the DAM master table already has a record with that file name. Messages are appended to
   * the caller's buffer; with a null buffer a local one is used and the text does not reach the
   * caller.
   */
  public int validateDropFile(String fileName, StringBuffer errorMsg)
  {
    if (errorMsg == null) {
      errorMsg = new StringBuffer();
    }
    int valid = 1;
    // Always reads the shared instance's cached info, even when called on an object from
    // getNewInstance, and triggers a load on first use.
    PubDamInfo mydamInfo = getInstance().getDamInfo(false);
    

    // The SourceFolder config value wins; an empty or missing one falls back to the temp upload
    // directory setting.
    String dropFolder = mydamInfo.getConfigHash().get("SourceFolder");
    if ((dropFolder == null) || (dropFolder.equals(""))) {
      dropFolder = EnvironmentManager.getInstance().getConfig("temp.file.base.directory.upload");
    }
    if ((dropFolder != null) && (!dropFolder.equals("")))
    {
      File dropFolderFile = new File(dropFolder);
      try
      {
        // A missing folder is created with mkdir, which makes only the last path level; the
        // directory check runs only after such a creation, so an existing path is used as found.
        if (!dropFolderFile.exists())
        {
          if (!dropFolderFile.mkdir())
          {
            errorMsg.append("Invalid Drop Folder [" + dropFolder + "]");
            return 0;
          }
          if (!dropFolderFile.isDirectory())
          {
            errorMsg.append("Invalid Drop Folder [" + dropFolder + "]");
            return 0;
          }
        }
      }
      catch (Exception e)
      {
        errorMsg.append("Invalid Drop Folder [" + dropFolder + "] " + e.toString());
        return 0;
      }
      // The candidate path is the drop folder string from FileUtility.getValidPathString with the
      // raw file name appended.
      File f = new File(FileUtility.getValidPathString(dropFolder) + fileName);
      try
      {
        // Rejects names whose canonical path leaves the drop folder, such as ../other.jpg, before
        // the file is checked any further.
        if (!isInsideFolder(dropFolderFile, f))
        {
          errorMsg.append("Invalid File Name [" + fileName + "]");
          return 0;
        }
        if (f.exists())
        {
          errorMsg.append("File Exists in Drop Folder [" + dropFolder + "]");
          return 2;
        }
      }
      catch (Exception e)
      {
        errorMsg.append("Invalid Drop Folder [" + dropFolder + "] " + e.toString());
        return 0;
      }
      // The extension is matched in lower case, first without and then with a leading dot:
      // Photo.JPG tries jpg and then .jpg. A name without a dot tries the empty string and then a
      // lone dot. When no extension map was loaded, any extension passes.
      String ext = getFileExtension(f);
      if (ext == null) {
        ext = "";
      }
      ext = ext.toLowerCase();
      HashMap<String, String[]> theFileExtensionMap = mydamInfo.getFileExtensionMap();
      if (theFileExtensionMap != null)
      {
        String[] detail = theFileExtensionMap.get(ext);
        if (detail == null) {
          detail = theFileExtensionMap.get("." + ext);
        }
        if (detail == null)
        {
          errorMsg.append("Not a supported file type");
          return 0;
        }
      }
      // Looks for a master record whose join column equals the file name exactly; a query failure
      // is logged and treated as not found, so the method can still return 1.
      boolean found = false;
      PreparedStatement st = null;
      ResultSet rs = null;
      
      CustomDbConnection customConnection = null;
      try
      {
        getLogger().log(Level.FINE, "Enter");
        customConnection = new CustomDbConnection();
        
        Connection conn = customConnection.getConnection();
        
        String queryStr = "SELECT dMaster." + mydamInfo.getLinkToMasterJoinAttrFNameInMaster() + " as FileName";
        queryStr = queryStr + " FROM " + mydamInfo.getDamMasterSnapShotTableName() + " dMaster WHERE" + " dMaster." + mydamInfo.getLinkToMasterJoinAttrFNameInMaster() + "=?";
        
        getLogger().log(Level.INFO, "query=" + queryStr);
        st = conn.prepareStatement(queryStr);
        st.setString(1, fileName);
        
        rs = st.executeQuery();
        if (rs != null)
        {
          if (rs.next()) {
            found = true;
          }
          rs.close();
        }
        st.close();
        
        // The read is committed before the connection is released, ending the transaction on this
        // connection.
        conn.commit();
      }
      catch (Exception e)
      {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      }
      finally
      {
        if (rs != null) {
          try
          {
            rs.close();
          }
          catch (Exception ignore) {}
        }
        if (st != null) {
          try
          {
            st.close();
          }
          catch (Exception ignore) {}
        }
        try
        {
          if (customConnection != null) {
            customConnection.closeIfLocal();
          }
        }
        catch (Exception ignore) {}
      }
      // Code 3 is reached only after the folder and extension checks passed and the file was not
      // already in the folder.
      if (found)
      {
        errorMsg.append("File Exists in DAM Master");
        return 3;
      }
      return valid;
    }
    errorMsg.append("Invalid Drop Folder");
    return 0;
  }
  
  /**
   * Compares canonical paths, which resolve . and .. segments and, on most platforms, symbolic
   * links. The separator is appended to the base so a sibling sharing a prefix fails: with folder
   * /data/drop, /data/dropbox/a.jpg does not start with /data/drop/ and is rejected. The folder
   * itself does not count as inside, and a root such as / already ends with the separator and is
   * not doubled.
   */
  private static boolean isInsideFolder(File folder, File file)
    throws IOException
  {
    String base = folder.getCanonicalPath();
    if (!base.endsWith(File.separator)) {
      base = base + File.separator;
    }
    return file.getCanonicalPath().startsWith(base);
  }
  
  /**
   * Returns the text after the last dot of the final path element, or null when there is no dot:
   * archive.tar.gz gives gz, .hidden gives hidden and name. gives the empty string.
   */
  private static String getFileExtension(File f)
  {
    String name = f.getName();
    int k = name.lastIndexOf(".");
    
    String ext = null;
    if (k != -1) {
      ext = name.substring(k + 1, name.length());
    }
    return ext;
  }
  
  /**
   * Answers whether the current user may create or edit the DAM master record for fileName, as
   * JSON with editRecordPermission and, except when the repository denies item edits,
   * existingRecordItemId. An item id of 0 means no matching record. When the repository uses
   * security contexts, editing is allowed only when the user's value equals the record's. An
   * exception is logged and the JSON built so far is returned, possibly without either key.
   */
  public JSONObject validateFileRecordOnDamMaster(String fileName, Bsession bsession)
  {
    JSONObject json = new JSONObject();
    PubDamInfo mydamInfo = getInstance().getDamInfo(false);
    ResultSet rs = null;
    PreparedStatement st = null;

    CustomDbConnection customConnection = null;
    long existingItemId = 0L;
    long existingSecContextValue = 0L;
    try
    {
      getLogger().log(Level.FINE, "Enter");
      

      // The repository-level edit right is checked first; without it the answer is false and no
      // database query runs.
      BmasterRepository damMasterRepo = RepositoryFacade.getInstance().getMasterRepositoryLite(mydamInfo.getMasterRepo().getMasterRepository().getRepositoryId(), bsession);
      if ((damMasterRepo != null) && (!damMasterRepo.canEditItems()))
      {
        json.put("editRecordPermission", false);
        return json;
      }
      customConnection = new CustomDbConnection();
      
      Connection conn = customConnection.getConnection();
      
      // Joins the master snapshot to B_MASTER_REPOSITORY_ITEM on ITEM_ID to read each matching
      // record's security context value.
      String queryStr = "SELECT dMaster.item_id, m.GLOBAL_IND, m.SECURITY_CONTEXT_VALUE FROM " + mydamInfo.getDamMasterSnapShotTableName() + " dMaster, B_MASTER_REPOSITORY_ITEM m WHERE" + " dMaster." + mydamInfo.getLinkToMasterJoinAttrFNameInMaster() + "=? and dMaster.ITEM_ID=m.ITEM_ID";
      
      getLogger().log(Level.INFO, "query=" + queryStr);
      st = conn.prepareStatement(queryStr);
      st.setString(1, fileName);
      
      rs = st.executeQuery();
      if (rs != null)
      {
        // If several records share the file name, the values from the last row read are kept.
        while (rs.next())
        {
          existingItemId = rs.getLong(1);
          rs.getLong(2);
          existingSecContextValue = rs.getLong(3);
          // A null security context is stored as -1, which cannot equal the 0 used for a user
          // without a context value, so such a record denies edit to that user.
          if (rs.wasNull()) {
            existingSecContextValue = -1L;
          }
        }
        rs.close();
      }
      st.close();
      
      conn.commit();
      // No match leaves the id at 0, and creating a new record is allowed whatever the security
      // context.
      if (existingItemId == 0L)
      {
        json.put("editRecordPermission", true);
        json.put("existingRecordItemId", existingItemId);
        return json;
      }
      boolean repoUsingSecurityContext = determineIfRepoUsingSecurityContext(damMasterRepo);
      // For example, a user with context 5 may edit a record whose context is 5, but not one with
      // 7 or with no context (-1).
      if (repoUsingSecurityContext)
      {
        long userSecContextValue = determineUserSecurityContextValue(bsession.getBuser());
        
        if (userSecContextValue == existingSecContextValue)
        {
          json.put("editRecordPermission", true);
          json.put("existingRecordItemId", existingItemId);
        }
        else
        {
          json.put("editRecordPermission", false);
          json.put("existingRecordItemId", existingItemId);
        }
      }
      else
      {
        json.put("editRecordPermission", true);
        json.put("existingRecordItemId", existingItemId);
      }
    }
    catch (Exception e)
    {
      // The JSON may still be empty here, for instance when the repository lookup or the query
      // throws.
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    }
    finally
    {
      if (rs != null) {
        try
        {
          rs.close();
        }
        catch (Exception ignore) {}
      }
      if (st != null) {
        try
        {
          st.close();
        }
        catch (Exception ignore) {}
      }
      try
      {
        if (customConnection != null) {
          customConnection.closeIfLocal();
        }
      }
      catch (Exception ignore) {}
    }
    return json;
  }
  
  /**
   * True only when the indicator is exactly 1; null or any other value means security contexts are
   * not used.
   */
  private boolean determineIfRepoUsingSecurityContext(BmasterRepository repo)
    throws Exception
  {
    boolean retValue = false;
    if ((repo.getSecurityContextInd() != null) && (repo.getSecurityContextInd().longValue() == 1L)) {
      retValue = true;
    }
    return retValue;
  }
  
  /**
   * A user without a context value is treated as 0.
   */
  private long determineUserSecurityContextValue(Buser buser)
    throws Exception
  {
    long scValue = 0L;
    if (buser.getSecurityContextValue() != null) {
      scValue = buser.getSecurityContextValue().longValue();
    }
    return scValue;
  }
}
