package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.LabelValueDTO;
import com.mitevan.epim.restservice.model.LinkRelationshipDTO;
import com.mitevan.epim.restservice.model.RuleDTO;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkDisplayAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkOperation;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomPropertyRuleObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class RepoUtil extends BaseUtil
{

   private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
   private RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();
   private AdminFacade af_ = AdminFacade.getNewInstance();
   private PropertyFacade propf_ = PropertyFacade.getNewInstance();
   private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

   /**
    * Builds the operator choices for a fixed item-state column, selected by column id alone. A
    * null id throws InvalidParamException, and -1 yields only Keyword.
    */
   private ArrayList<LabelValueDTO> getItemSearchOpListForItemState(Long itemStateColumn, Bsession bs) throws Exception
   {
      ArrayList<LabelValueDTO> textSearchOpList = new ArrayList<LabelValueDTO>();
      if (itemStateColumn == null)
      {
         throw new InvalidParamException("Attribute id is null.");
      }

      if (itemStateColumn != null && itemStateColumn == -1)
      {

         LabelValueDTO searchOp = new LabelValueDTO();
         searchOp.setId1(0l);
         searchOp.setLabel(envMgr.getMessageByLocale("textSearchConfig.searchType.option.keyword", bs,
               "Keyword"));
         textSearchOpList.add(searchOp);

         return textSearchOpList;
      }

      // These three columns offer only "=" (id 10) and return at once, so no Is Empty options are
      // added.
      if (itemStateColumn == -107 || itemStateColumn == -116 || itemStateColumn == -108)
      {
         LabelValueDTO searchOp = new LabelValueDTO();
         searchOp.setId1(10l);
         searchOp.setLabel("=");
         textSearchOpList.add(searchOp);

         return textSearchOpList;
      }

      // Rule severity options
      if (itemStateColumn == -100 || itemStateColumn == -141 || itemStateColumn == -142
            || itemStateColumn == -143 || itemStateColumn == -144 || itemStateColumn == -145
            || itemStateColumn == -117)
      {
         // The list order is the display order and the ids (0, 2, 1, 3, 101, 102) are the values
         // sent back. If the options are reordered, each id must stay with its label.
         LabelValueDTO searchOp = new LabelValueDTO();
         searchOp.setId1(0l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale("rule.severity.no.error", bs,
               "No Error"));
         textSearchOpList.add(searchOp);

         searchOp = new LabelValueDTO();
         searchOp.setId1(2l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale("rule.severity.unknown", bs,
               "Not validated"));
         textSearchOpList.add(searchOp);

         searchOp = new LabelValueDTO();
         searchOp.setId1(1l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale("rule.severity.warning", bs,
               "Warning"));
         textSearchOpList.add(searchOp);

         searchOp = new LabelValueDTO();
         searchOp.setId1(3l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale("rule.severity.severe", bs,
               "Severe"));
         textSearchOpList.add(searchOp);

         searchOp = new LabelValueDTO();
         searchOp.setId1(101l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale(
               "rule.severity.anyErrors", bs, "Any Errors (Including Unknown)"));
         textSearchOpList.add(searchOp);

         searchOp = new LabelValueDTO();
         searchOp.setId1(102l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale(
               "rule.severity.anyErrorsWarningSevere", bs, "Warning or Severe Errors"));
         textSearchOpList.add(searchOp);
      }
      else if (itemStateColumn == -111)
      {
         // These ids run 50, 53, 51, 52 in display order, so each id must stay paired with its
         // label.
         LabelValueDTO searchOp = new LabelValueDTO();
         searchOp.setId1(50l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale(
               "textSearchConfig.recordStateType.option.notInProduction", null, "Not In Production"));
         textSearchOpList.add(searchOp);

         searchOp = new LabelValueDTO();
         searchOp.setId1(53l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale(
               "textSearchConfig.recordStateType.option.new", null, "New and Not In Production"));
         textSearchOpList.add(searchOp);

         searchOp = new LabelValueDTO();
         searchOp.setId1(51l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale(
               "textSearchConfig.recordStateType.option.inSync", null, "In Sync with Production"));
         textSearchOpList.add(searchOp);

         searchOp = new LabelValueDTO();
         searchOp.setId1(52l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale(
               "textSearchConfig.recordStateType.option.changed", null, "Changed From Production"));
         textSearchOpList.add(searchOp);
      }
      else if (itemStateColumn == -101 || itemStateColumn == -119)
      {
         // Boolean-style columns offer just Is True (23) and Is False (24), with no Is Empty
         // options.
         LabelValueDTO searchOp = new LabelValueDTO();
         searchOp.setId1(23l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale("boolean.text.is.true", null,
               "Is True"));
         textSearchOpList.add(searchOp);

         searchOp = new LabelValueDTO();
         searchOp.setId1(24l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale("boolean.text.is.false", null,
               "Is False"));
         textSearchOpList.add(searchOp);
      }
      else if (itemStateColumn == -104 || itemStateColumn == -105 || itemStateColumn == -115)
      {
         // These columns also offer "Between"
         textSearchOpList = getItemSearchOpListForDateState(true, bs);
      }
      else
      {
         // Every other column id, including ids not listed above, gets the comparison list without
         // Between.
         textSearchOpList = getItemSearchOpListForDateState(false, bs);
      }

      return textSearchOpList;
   }

   /**
    * Each call returns a new list holding Keyword (0) and Exact Match (1). Callers append to it,
    * as the attribute lookup does.
    */
   public ArrayList<LabelValueDTO> getItemSearchOpListForTextSearch(Bsession bs)
   {
      ArrayList<LabelValueDTO> textSearchOpList = new ArrayList<LabelValueDTO>();

      //Keyword
      LabelValueDTO searchOp = new LabelValueDTO();
      searchOp.setId1(0l);
      searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale(
            "textSearchConfig.searchType.option.keyword", bs, "Keyword"));
      textSearchOpList.add(searchOp);

      //Exact Match
      searchOp = new LabelValueDTO();
      searchOp.setId1(1l);
      searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale(
            "textSearchConfig.searchType.option.exactMatch", bs, "Exact Match"));
      textSearchOpList.add(searchOp);

      return textSearchOpList;
   }

   /**
    * Ids 10 to 15 are the comparisons and 18 and 19 the empty checks, which always come last. When
    * isDate is true, Between (22) is inserted between <= and Is Empty.
    */
   private ArrayList<LabelValueDTO> getItemSearchOpListForDateState(boolean isDate, Bsession bs)
   {
      ArrayList<LabelValueDTO> textSearchOpList = new ArrayList<LabelValueDTO>();

      LabelValueDTO searchOp = new LabelValueDTO();
      searchOp.setId1(10l);
      searchOp.setLabel("=");
      textSearchOpList.add(searchOp);

      searchOp = new LabelValueDTO();
      searchOp.setId1(11l);
      searchOp.setLabel("<>");
      textSearchOpList.add(searchOp);

      searchOp = new LabelValueDTO();
      searchOp.setId1(12l);
      searchOp.setLabel(">");
      textSearchOpList.add(searchOp);

      searchOp = new LabelValueDTO();
      searchOp.setId1(13l);
      searchOp.setLabel(">=");
      textSearchOpList.add(searchOp);

      searchOp = new LabelValueDTO();
      searchOp.setId1(14l);
      searchOp.setLabel("<");
      textSearchOpList.add(searchOp);

      searchOp = new LabelValueDTO();
      searchOp.setId1(15l);
      searchOp.setLabel("<=");
      textSearchOpList.add(searchOp);

      if (isDate)
      {
         searchOp = new LabelValueDTO();
         searchOp.setId1(22l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale(
               "textSearchConfig.searchType.option.between", null, "Between"));
         textSearchOpList.add(searchOp);
      }

      searchOp = new LabelValueDTO();
      searchOp.setId1(18l);
      searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale(
            "textSearchConfig.searchType.option.isEmpty", null, "Is Empty"));
      textSearchOpList.add(searchOp);

      //Is Not Empty
      searchOp = new LabelValueDTO();
      searchOp.setId1(19l);
      searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale(
            "textSearchConfig.searchType.option.isNotEmpty", null, "Is Not Empty"));
      textSearchOpList.add(searchOp);

      return textSearchOpList;
   }

   /**
    * Chooses operators from whether the attribute has a code set and whether its repository
    * mapping is searchable. A null repository or attribute id throws InvalidParamException. A
    * repository with no mapping for the attribute throws ObjNotFoundException.
    */
   private ArrayList<LabelValueDTO> getItemSearchOpListForAttribute(Long repoId, Long attrId, Long langId,
      Bsession bs) throws Exception
   {
      ArrayList<LabelValueDTO> textSearchOpList = new ArrayList<LabelValueDTO>();
      boolean isRelational = false;
      if (repoId == null)
      {
         throw new InvalidParamException("Repository id is null.");
      }

      if (attrId == null)
      {
         throw new InvalidParamException("Attribute id is null.");
      }

      BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(attrId);

      MasterRepositoryObject masterRepoObj = rf_.getMasterRepository(repoId, bs);
      BrepositoryFmtAttrMapping mapping = (BrepositoryFmtAttrMapping) masterRepoObj
            .getBrepositoryFmtAttrMappingHash().get(attrId);

      if (mapping == null)
      {
         throw new ObjNotFoundException("Repository mapping", "attribute", attrId);
      }

      // Only an indicator of exactly 1 makes the attribute relational. Null or any other value
      // takes the text-search path.
      if (mapping.getSearchableInd() != null && mapping.getSearchableInd() == 1l)
      {
         isRelational = true;
      }

      if (isRelational)
      {
         // A non-default language keeps relational search only when the repository's snapshot
         // language indicator is set and non-zero. For example, a non-default language with a
         // snapshot indicator of 0 drops to Keyword and Exact Match. A null langId or a default
         // language leaves the flag as it was.
         if (langId != null)
         {
            Blanguage bObj = af_.getLanguage(langId, bs);
            if (bObj == null)
            {
               throw new ObjNotFoundException("Language", langId);
            }
            if (bObj.getDefaultInd() == null || bObj.getDefaultInd() == 0l)
            {
               Long snapShotLangInd = masterRepoObj.getMasterRepository().getSnapshotLangInd();
               if (snapShotLangInd == null || snapShotLangInd == 0l)
               {
                  isRelational = false;
               }
            }
         }
      }

      // With a relational code set, string operators come first and taxonomy operators after them.
      // Otherwise, hierarchy indicators 1 or 3 add code-set operators ahead of Keyword and Exact
      // Match. Both branches end with the Is Empty options.
      if (formatAttr.getBcodeSet() != null)
      {
         if (isRelational)
         {
            textSearchOpList.addAll(getItemStringSearchOpList());

            //Taxonomy code set
            textSearchOpList.addAll(getItemTaxonomySearchOpList());
         }
         else
         {
            BcodeSet cs = formatAttr.getBcodeSet();
            if (cs.getBcodeSetType() != null
                  && cs.getBcodeSetType().getHierarchyInd() != null
                  && (cs.getBcodeSetType().getHierarchyInd() == 1l || cs.getBcodeSetType()
                        .getHierarchyInd() == 3l))
            {
               textSearchOpList.addAll(getItemCodeSetSearchOpList());
            }

            textSearchOpList.addAll(getItemSearchOpListForTextSearch(bs));
         }

         textSearchOpList.addAll(getIsEmptySearchOpList());
      }
      else
      {
         // Relational attributes choose operators by data type. A type that is not VARCHAR,
         // BOOLEAN or a number type adds nothing here, leaving only the Is Empty options.
         if (isRelational)
         {
            if (formatAttr.getDataType().equalsIgnoreCase("VARCHAR"))
            {
               //String
               textSearchOpList.addAll(getItemStringSearchOpList());
            }
            else if (formatAttr.getDataType().equalsIgnoreCase("BOOLEAN"))
            {
               //Boolean
               textSearchOpList.addAll(getItemBooleanSearchOpList());
            }
            else if (isNumberType(formatAttr.getDataType()))
            {
               //Number
               textSearchOpList.addAll(getItemNumberSearchOpList());
            }
         }
         else
         {
            // The list is still empty at this point, so replacing it rather than appending loses
            // nothing.
            textSearchOpList = getItemSearchOpListForTextSearch(bs);
         }

         textSearchOpList.addAll(getIsEmptySearchOpList());
      }
      return textSearchOpList;
   }

   /**
    * Date and time types count as numeric here, so those attributes get the number operators. The
    * match ignores case, and null or empty returns false.
    */
   private static boolean isNumberType(String attrDataType)
   {
      if (attrDataType != null && !attrDataType.equals(""))
      {
         if (attrDataType.equalsIgnoreCase("INTEGER") || attrDataType.equalsIgnoreCase("DECIMAL")
               || attrDataType.equalsIgnoreCase("DATE") || attrDataType.equalsIgnoreCase("DATETIME")
               || attrDataType.equalsIgnoreCase("TIMESTAMP") || attrDataType.equalsIgnoreCase("BIGINT")
               || attrDataType.equalsIgnoreCase("CURRENCY"))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Loads a link and throws ObjNotFoundException when it is absent. Properties and property rules
    * are fetched separately and attached. When the rule list is null, the DTO's property rule list
    * is left unset.
    */
   public LinkRelationshipDTO getLinkRelationshipById(Long linkId, boolean detail, Bsession bs)
      throws Exception
   {
      BlinkRelationship bObj = rlf_.getLinkRelationship(linkId, detail, bs);
      if (bObj == null)
      {
         throw new ObjNotFoundException("Link", linkId);
      }

      List<Bproperty> propList = propf_.getPropertyList("BlinkRelationship", linkId, bs);
      List<CustomPropertyRuleObject> ruleList = propf_.getCustomPropertyRuleObjectList("BlinkRelationship", linkId,
            true, true, bs);
      // Properties are set on the link before the copy so they are part of the object being
      // copied.
      bObj.setBproperties(new HashSet<Bproperty>(propList));

      LinkRelationshipDTO obj = ObjCopyUtil.copyObj(bObj, null, detail);

      ArrayList<RuleDTO> ruleDtoList = new ArrayList<RuleDTO>();
      if (ruleList != null)
      {
         for (CustomPropertyRuleObject customeRule : ruleList)
         {
            Brule rule = customeRule.getRule();
            // Each rule takes its mappings from the map's values before it is copied to a RuleDTO.
            rule.setBruleMappings(new HashSet<BruleMapping>(customeRule.getPropertyRuleMappingMap().values()));
            RuleDTO ruleDto = ObjCopyUtil.copyObj(rule, true);
            ruleDtoList.add(ruleDto);
         }

         obj.setPropertyRuleList(ruleDtoList);

         return obj;
      }
      return obj;
   }

   /**
    * Requires a non-empty name, an existing repository, at least one join condition and a child
    * repository before anything is stored.
    */
   public void createLinkRelationship(LinkRelationshipDTO newObj, Bsession bs)
      throws Exception
   {
      if (newObj == null || newObj.getName() == null || newObj.getName().length() == 0)
      {
         throw new InvalidParamException("Attribute group name is null");
      }

      Long repoId = newObj.getRepositoryId();

      MasterRepositoryObject mro = rf_.getMasterDetail(repoId, bs);

      if (mro == null)
      {
         throw new ObjNotFoundException("Repository", repoId);
      }

      if (newObj.getLinkJoinConditionList() == null || newObj.getLinkJoinConditionList().size() == 0)
      {
         throw new InvalidParamException("Link join condition required");
      }

      if (newObj.getLinkChildRepo() == null)
      {
         throw new InvalidParamException("LinkChildRepo required");
      }

      BlinkRelationship bObj = new BlinkRelationship();
      DtoCopyUtil.copyObj(newObj, bObj, true, bs);
      // Any id carried over from the DTO is discarded. The stored id is read back from
      // storeLinkRelationship and written to newObj at the end.
      bObj.setLinkRelationshipId(null);
      if (bObj.getLinkTypeCode() == null)
      {
         // A missing link type code defaults to "0".
         bObj.setLinkTypeCode("0");
      }

      // This is checked again after the copy because the DTO check above covers only newObj. The
      // get(0) below needs at least one child repository on the converted object.
      if (bObj.getBlinkChildRepositories() == null || bObj.getBlinkChildRepositories().size() == 0)
      {
         throw new InvalidParamException("LinkChildRepo is null.");
      }

      List<BlinkChildRepository> blinkChildRepositoryList = null;
      blinkChildRepositoryList = new ArrayList<BlinkChildRepository>(bObj.getBlinkChildRepositories());
      // This stays null when the copied object has no join conditions, and is passed to the store
      // as null.
      List<BlinkJoinCondition> blinkJoinConditionList = null;

      if (bObj.getBlinkJoinConditions() != null)
      {
         blinkJoinConditionList = new ArrayList<BlinkJoinCondition>(bObj.getBlinkJoinConditions());
      }

      List<BlinkDisplayAttr> blinkDisplayAttrList = new ArrayList<BlinkDisplayAttr>();
      if (bObj.getBlinkDisplayAttrsForLinkRelationshipId() != null)
      {
         blinkDisplayAttrList.addAll(bObj.getBlinkDisplayAttrsForLinkRelationshipId());
      }

      // Only the first child repository's display attributes and operations are merged in, after
      // the link-level ones. Any further children add nothing to these two lists.
      BlinkChildRepository linkChild = blinkChildRepositoryList.get(0);

      if (linkChild.getBlinkDisplayAttrs() != null)
      {
         blinkDisplayAttrList.addAll(linkChild.getBlinkDisplayAttrs());
      }

      List<BlinkOperation> blinkOperationList = new ArrayList<BlinkOperation>();
      if (bObj.getBlinkOperations() != null)
      {
         blinkOperationList.addAll(bObj.getBlinkOperations());
      }
      if (linkChild.getBlinkOperations() != null)
      {
         blinkOperationList.addAll(linkChild.getBlinkOperations());
      }

      // This stays null when there are no properties, and the store receives null.
      List<Bproperty> propertyList = null;
      if (bObj.getBproperties() != null)
      {
         propertyList = new ArrayList<Bproperty>(bObj.getBproperties());
      }

      List<CustomPropertyRuleObject> customPropertyRuleObjectList = new ArrayList<CustomPropertyRuleObject>();
      if (newObj.getPropertyRuleList() != null)
      {
         for (RuleDTO rule : newObj.getPropertyRuleList())
         {
            CustomPropertyRuleObject customRuleObj = new CustomPropertyRuleObject();
            Brule bRuleObj = new Brule();
            DtoCopyUtil.copyObj(rule, bRuleObj, "BlinkRelationship");
            // Every rule is stored with mapping type "Bproperty". Its condition and mapping ids
            // are all set to -1, whatever ids the DTO carried.
            bRuleObj.setMappingType("Bproperty");
            customRuleObj.setRule(bRuleObj);
            if (bRuleObj.getBconditions() != null)
            {
               customRuleObj.setRuleConditionList(new ArrayList<Bcondition>(bRuleObj.getBconditions()));

               for (Bcondition condition : customRuleObj.getRuleConditionList())
               {
                  condition.setConditionId(-1l);
               }
            }
            if (bRuleObj.getBruleMappings() != null)
            {
               customRuleObj
                     .setPropertyRuleMappingList(new ArrayList<BruleMapping>(bRuleObj.getBruleMappings()));
               for (BruleMapping mapping : customRuleObj.getPropertyRuleMappingList())
               {
                  mapping.setRuleMappingId(-1l);
               }
            }

            customPropertyRuleObjectList.add(customRuleObj);
         }
      }

      bObj = rf_.storeLinkRelationship(bObj, blinkChildRepositoryList, blinkJoinConditionList,
            blinkDisplayAttrList, blinkOperationList, propertyList, null, customPropertyRuleObjectList, bs);

      newObj.setLinkRelationshipId(bObj.getLinkRelationshipId());
   }

}
