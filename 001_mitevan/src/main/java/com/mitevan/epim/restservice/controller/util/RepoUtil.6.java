package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.LabelValueDTO;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.apache.struts.util.LabelValueBean;

/**
 * Builds option lists for search configuration screens: the format attributes a repository exposes
 * and the search operators for each group. Each instance creates its own repository, data and link
 * facades.
 */
public class RepoUtil extends BaseUtil
{
  private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
  private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
  private RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();

  /**
   * Appends one label/value option per eligible format attribute to the caller's fmtAttrList, so
   * the list is changed in place. Returns "dynAssocId:codeSetId" taken from the first mapping that
   * has a dynamic association, "0:0" if no mapping has one, or null if repoId is null or there are
   * no mappings. A missing repository, link or linked repository throws ObjNotFoundException
   * instead of returning null.
   */
  private String getAvailableFmtAttrList(Long repoId, Long linkId, String catlogDynIdCodeSetId, String fmtAttrFirstChoice, ArrayList<LabelValueBean> fmtAttrList, boolean isOwnerOnly, BtextSearchConfigAttr tscAttr, String defaultLangId, Bsession session)
    throws Exception
  {
    String fmtAttrCatlogDynIdCodeSetId = null;
    if (repoId == null)
      return null;
    MasterDetailObject mdo = this.rf_.getMasterDetail(repoId, session);
    if (mdo == null) {
      throw new ObjNotFoundException("Repository", repoId);
    }
    List<BrepositoryFmtAttrMapping> rfamList = null;
    if ((linkId != null) && (!linkId.equals("")))
    {
      BlinkRelationship link = this.rlf_.getLinkRelationship(linkId, session);
      if (link == null) {
        throw new ObjNotFoundException("Link", linkId);
      }
      MasterRepositoryObject linkedMro = this.rdf_.getLinkedRepositoryObj(link, mdo, session);
      if (linkedMro == null) {
        throw new ObjNotFoundException("Lined repository", "Link", linkId);
      }
      // When a link is given, the choices come from the linked repository's relational columns
      // instead of this repository's mappings.
      rfamList = this.rf_.getMasterRepoRelationalColumnList(linkedMro.getMasterRepository().getRepositoryId(), session);
    } else {
      rfamList = mdo.getRepositoryFmtAttrMappingList();
      if (!isOwnerOnly)
      {
        // The "Any" option is only offered for the repository's own attributes, not through a
        // link, and not in owner-only mode. It is inserted at index 0 so it precedes entries the
        // caller may already have added.
        String str = new StringBuilder().append("").append(String.valueOf(-1)).append(":0:0:0:0:0:").append(defaultLangId).append(":0").toString();
        fmtAttrList.add(0, new LabelValueBean(this.envMgr.getMessageByLocale("textSearchConfigAttrSelect.anyFormatAttr.name", session, "Any"), str));
      }
    }
    boolean _genericAttrInd = false;
    BformatAttr fmtAttr = null;
    // A null or empty mapping list adds nothing beyond the optional "Any" entry, and the method
    // returns null.
    if ((rfamList != null) && (rfamList.size() > 0))
    {
      Iterator<BrepositoryFmtAttrMapping> rfamIt = rfamList.iterator();
      HashMap<String, String> rfamMap = null;
      BrepositoryFmtAttrMapping rfam = null;

      while (rfamIt.hasNext()) {
        rfam = rfamIt.next();
        fmtAttr = rfam.getBformatAttr();

        // Only the first mapping with a dynamic association counts, because of the break. Such a
        // format attribute must also have a code set, or building this string throws
        // NullPointerException.
        if (fmtAttr.getBdynAssoc() != null) {
          fmtAttrCatlogDynIdCodeSetId = new StringBuilder().append("").append(fmtAttr.getBdynAssoc().getDynAssocId().toString()).append(":").append(fmtAttr.getBcodeSet().getCodeSetId().toString()).toString();

          break;
        }
      }

      if (fmtAttrCatlogDynIdCodeSetId == null) {
        fmtAttrCatlogDynIdCodeSetId = "0:0";
      }

      // The first-choice value is cleared when the catalog ids passed in differ from the ones
      // found for this repository.
      if (!fmtAttrCatlogDynIdCodeSetId.equals(catlogDynIdCodeSetId)) {
        fmtAttrFirstChoice = "";
      }

      rfamIt = rfamList.iterator();
      rfamMap = null;

      String fmtAttrDataLangType = "";
      // Value chain: attrId:codeSetId:hierarchy:repeatable:dataType:langId:multiLang:searchable
      String fmtAttrConfigChain = new StringBuilder().append("0:0:0:0:0:").append(defaultLangId).append(":0").toString();

      while (rfamIt.hasNext()) {
        rfam = rfamIt.next();
        fmtAttr = rfam.getBformatAttr();

        fmtAttrDataLangType = defaultLangId;
        // The value's language slot keeps defaultLangId unless this attribute supports several
        // languages and is the attribute selected in tscAttr with a language set. In that case the
        // stored language is kept so the existing selection still matches.
        if ((fmtAttr.getMultiLangSupportInd() != null) && (fmtAttr.getMultiLangSupportInd().longValue() == 1L) && (tscAttr != null) && (tscAttr.getBformatAttr() != null) && (tscAttr.getBformatAttr().getFormatAttrId().longValue() == fmtAttr.getFormatAttrId().longValue()) && (tscAttr.getBlanguage() != null))
        {
          fmtAttrDataLangType = tscAttr.getBlanguage().getLanguageId().toString();
        }

        if (!_genericAttrInd)
        {
          // Lists only static attributes plus the one attribute already chosen in tscAttr. Every
          // other mapping is skipped before any part of its chain is built.
          if (((fmtAttr.getStaticInd() == null) || (fmtAttr.getStaticInd().longValue() != 1L)) && ((tscAttr == null) || (tscAttr.getBformatAttr() == null) || (tscAttr.getBformatAttr().getFormatAttrId().longValue() != fmtAttr.getFormatAttrId().longValue())))
          {
            continue;
          }

          fmtAttrConfigChain = fmtAttr.getFormatAttrId().toString();

          if (fmtAttr.getBcodeSet() != null)
          {
            // In owner-only mode, attributes whose code set has no owner-use flag, or a flag of 0,
            // are left out.
            if ((isOwnerOnly) && ((fmtAttr.getBcodeSet().getOwnerUseInd() == null) || (fmtAttr.getBcodeSet().getOwnerUseInd().intValue() == 0)))
            {
              continue;
            }

            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":").append(fmtAttr.getBcodeSet().getCodeSetId().toString()).toString();

            Long hierarchyInd = fmtAttr.getBcodeSet().getBcodeSetType().getHierarchyInd();
            if (hierarchyInd == null)
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":0").toString();
            else {
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":").append(hierarchyInd.toString()).toString();
            }
          }
          else {
            // Owner-only mode also drops every attribute without a code set.
            if (isOwnerOnly) {
              continue;
            }

            // With no code set, both the code set id and the hierarchy slot are 0, so the chain
            // still has the same number of fields.
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":0:0").toString();
          }

          if ((fmtAttr.getRepeatableInd() != null) && (fmtAttr.getRepeatableInd().longValue() == 1L))
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":1").toString();
          else {
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":0").toString();
          }

          String dataType = fmtAttr.getDataType();
          // The digit after the repeatable flag encodes the data type. Unknown types get 0, the
          // same as VARCHAR. A null data type makes this switch throw NullPointerException.
          switch (dataType) {
          case "DECIMAL":
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":6").toString();
            break;
          case "DATETIME":
          case "TIMESTAMP":
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":2").toString();
            break;
          case "DATE":
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":1").toString();
            break;
          case "INTEGER":
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":7").toString();
            break;
          case "MEDIA":
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":8").toString();
            break;
          case "BOOLEAN":
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":4").toString();
            break;
          case "VARCHAR":
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":0").toString();
            break;
          case "CURRENCY":
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":5").toString();
            break;
          case "BIGINT":
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":3").toString();
            break;
          default:
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":0").toString();
          }

          if ((fmtAttr.getMultiLangSupportInd() != null) && (fmtAttr.getMultiLangSupportInd().longValue() == 1L))
          {
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":").append(fmtAttrDataLangType).append(":1").toString();
          } else {
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":").append(fmtAttrDataLangType).append(":0").toString();
          }

          if ((rfam.getSearchableInd() != null) && (rfam.getSearchableInd().longValue() == 1L))
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":1").toString();
          else {
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":0").toString();
          }

          // Example: attribute 42, code set 7 with hierarchy 1, not repeatable, DATE, single
          // language, defaultLangId "1", searchable gives "42:7:1:0:1:1:0:1". The label uses the
          // name in the session's language.
          fmtAttrList.add(new LabelValueBean(fmtAttr.getName(session.getLanguage()), fmtAttrConfigChain));
        }
        else
        {
          if (((rfamMap != null) && (rfamMap.get(fmtAttr.getFormatAttrId().toString()) != null)) || ((tscAttr != null) && (tscAttr.getBformatAttr() != null) && (tscAttr.getBformatAttr().getFormatAttrId().longValue() == fmtAttr.getFormatAttrId().longValue())))
          {
            fmtAttrConfigChain = fmtAttr.getFormatAttrId().toString();

            if (fmtAttr.getBcodeSet() != null)
            {
              if ((isOwnerOnly) && ((fmtAttr.getBcodeSet().getOwnerUseInd() == null) || (fmtAttr.getBcodeSet().getOwnerUseInd().intValue() == 0)))
              {
                continue;
              }

              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":").append(fmtAttr.getBcodeSet().getCodeSetId().toString()).toString();

              Long hierarchyInd = fmtAttr.getBcodeSet().getBcodeSetType().getHierarchyInd();
              if (hierarchyInd == null)
                fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":0").toString();
              else {
                fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":").append(hierarchyInd.toString()).toString();
              }
            }
            else {
              if (isOwnerOnly) {
                continue;
              }

              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":0:0").toString();
            }

            if ((fmtAttr.getRepeatableInd() != null) && (fmtAttr.getRepeatableInd().longValue() == 1L))
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":1").toString();
            else {
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":0").toString();
            }

            String dataType = fmtAttr.getDataType();
            switch (dataType) {
            case "DECIMAL":
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":6").toString();
              break;
            case "DATETIME":
            case "TIMESTAMP":
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":2").toString();
              break;
            case "DATE":
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":1").toString();
              break;
            case "INTEGER":
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":7").toString();
              break;
            case "MEDIA":
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":8").toString();
              break;
            case "BOOLEAN":
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":4").toString();
              break;
            case "VARCHAR":
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":0").toString();
              break;
            case "CURRENCY":
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":5").toString();
              break;
            case "BIGINT":
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":3").toString();
              break;
            default:
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":0").toString();
            }

            if ((fmtAttr.getMultiLangSupportInd() != null) && (fmtAttr.getMultiLangSupportInd().longValue() == 1L))
            {
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":").append(fmtAttrDataLangType).append(":1").toString();
            } else {
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":").append(fmtAttrDataLangType).append(":0").toString();
            }

            if ((rfam.getSearchableInd() != null) && (rfam.getSearchableInd().longValue() == 1L))
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":1").toString();
            else {
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":0").toString();
            }

            fmtAttrList.add(new LabelValueBean(fmtAttr.getName(), fmtAttrConfigChain));
          }
        }
      }
    }
    return fmtAttrCatlogDynIdCodeSetId;
  }

  /**
   * Builds a map from operator-group code to its operator list. Keys are Long, so a lookup with an
   * Integer key finds nothing. Codes 7 to 9 have no entry, and 10 and 11 hold the date lists built
   * with the flag false and true.
   */
  public HashMap getSearchOperatorList(Bsession bsParam)
  {
    HashMap allOpMap = new HashMap();
    allOpMap.put(Long.valueOf(1L), getItemNumberSearchOpList());
    allOpMap.put(Long.valueOf(2L), getItemBooleanSearchOpList());
    allOpMap.put(Long.valueOf(3L), getItemStringSearchOpList());

    allOpMap.put(Long.valueOf(4L), getItemTaxonomySearchOpList());

    allOpMap.put(Long.valueOf(5L), getIsEmptySearchOpList());
    allOpMap.put(Long.valueOf(6L), getItemCodeSetSearchOpList());
    allOpMap.put(Long.valueOf(10L), getItemSearchOpListForDateState(false, bsParam));
    allOpMap.put(Long.valueOf(11L), getItemSearchOpListForDateState(true, bsParam));
    return allOpMap;
  }

  /**
   * Numeric operators. Ids 10, 11 and 20 mean the same operators as in the string list. The list
   * order, not the id order, is the display order, so "between" (22) comes before IN (20).
   */
  private ArrayList<LabelValueDTO> getItemNumberSearchOpList()
  {
    ArrayList<LabelValueDTO> textSearchOpList = new ArrayList();
    LabelValueDTO searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(10L));
    searchOp.setLabel("=");

    textSearchOpList.add(searchOp);
    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(11L));
    searchOp.setLabel("<>");

    textSearchOpList.add(searchOp);
    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(12L));
    searchOp.setLabel(">");

    textSearchOpList.add(searchOp);
    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(13L));
    searchOp.setLabel(">=");

    textSearchOpList.add(searchOp);
    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(14L));
    searchOp.setLabel("<");

    textSearchOpList.add(searchOp);
    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(15L));
    searchOp.setLabel("<=");

    textSearchOpList.add(searchOp);

    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(22L));
    // No session is passed here, so the message lookup gets null and falls back to "between" when
    // the key has no text.
    searchOp.setLabel(this.envMgr.getMessageByLocale("textSearchConfig.searchType.option.between", null, "between"));

    textSearchOpList.add(searchOp);

    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(20L));
    searchOp.setLabel("IN");

    textSearchOpList.add(searchOp);

    return textSearchOpList;
  }

  private ArrayList<LabelValueDTO> getItemBooleanSearchOpList()
  {
    ArrayList<LabelValueDTO> textSearchOpList = new ArrayList();
    LabelValueDTO searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(23L));
    searchOp.setLabel(this.envMgr.getMessageByLocale("boolean.text.is.true", null, "Is True"));
    textSearchOpList.add(searchOp);

    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(24L));
    searchOp.setLabel(this.envMgr.getMessageByLocale("boolean.text.is.false", null, "Is False"));
    textSearchOpList.add(searchOp);

    return textSearchOpList;
  }

  private ArrayList<LabelValueDTO> getItemStringSearchOpList()
  {
    ArrayList<LabelValueDTO> textSearchOpList = new ArrayList();
    LabelValueDTO searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(10L));
    searchOp.setLabel("=");

    textSearchOpList.add(searchOp);

    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(11L));
    searchOp.setLabel("<>");

    textSearchOpList.add(searchOp);

    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(25L));
    // Unlike the boolean and "between" labels, the string operator labels are fixed English text
    // and are not looked up by locale.
    searchOp.setLabel("Begin With");

    textSearchOpList.add(searchOp);

    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(26L));
    searchOp.setLabel("End With");

    textSearchOpList.add(searchOp);

    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(16L));
    searchOp.setLabel("Contains");

    textSearchOpList.add(searchOp);

    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(20L));
    searchOp.setLabel("IN");

    textSearchOpList.add(searchOp);

    return textSearchOpList;
  }

  private ArrayList<LabelValueDTO> getItemTaxonomySearchOpList()
  {
    ArrayList<LabelValueDTO> textSearchOpList = new ArrayList();
    LabelValueDTO searchOp = new LabelValueDTO();
    // The taxonomy group offers a single operator with a negative id, unlike the positive ids in
    // the other groups.
    searchOp.setId1(Long.valueOf(-810L));
    searchOp.setLabel(this.envMgr.getMessageByLocale("textSearchConfig.searchType.option.invalidCode", null, "Invalid Code"));

    textSearchOpList.add(searchOp);

    return textSearchOpList;
  }
}
