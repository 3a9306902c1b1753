package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefSortAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.epim.webservice.SortCondition;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Static helpers that turn web service search and sort conditions into text search config settings
 * and user preference objects.
 */
public class EPIMUtility {

    private static final EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");

    /**
     * Both singletons are fetched once, when the class loads.
     */
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
    private static AdminFacade adminFacade = AdminFacade.getInstance();

    /**
     * The literal is the receiver, so a null attribute name gives false instead of throwing.
     */
    public static boolean isSearchConditionAdditionalWhereClause(SearchCondition sCondition) {
        String attributeName = sCondition.getAttributeName();
        
        if ("ADDITIONAL_WHERE_CLAUSE".equalsIgnoreCase(attributeName)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSearchConditionAdditionalWhereClause(SearchCriteria sCondition) {
        String attributeName = sCondition.getKey();
        
        if ("ADDITIONAL_WHERE_CLAUSE".equalsIgnoreCase(attributeName)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * attrName must be non-null. Several names that getItemStateColumn maps, such as "any",
     * RECORD_STATE, VALIDATION_LEVEL_IND and the numbered HAS_ERROR_IND variants, give false here.
     */
    public static boolean isValidStateAttribute(String attrName) {
        boolean validStateAttr = false;
        
        if (attrName.equalsIgnoreCase("HAS_ERROR_IND") || attrName.equalsIgnoreCase("HAS_ERROR_IND") ||
                 attrName.equalsIgnoreCase("IS_DUPLICATE") || attrName.equalsIgnoreCase("MESSAGE_ID") ||
                 attrName.equalsIgnoreCase("TRANSACTION_ID") || attrName.equalsIgnoreCase("CREATION_DATETIME") ||
                 attrName.equalsIgnoreCase("LAST_UPDATE_DATETIME") || attrName.equalsIgnoreCase("ATTR_LAST_UPDATE_DATETIME") ||
                 attrName.equalsIgnoreCase("ITEM_ID") || attrName.equalsIgnoreCase("CREATED_BY") ||
                 attrName.equalsIgnoreCase("LAST_UPDATE_BY") || attrName.equalsIgnoreCase("ATTR_LAST_UPDATE_BY") ||
                 attrName.equalsIgnoreCase("EXTERNAL_SESSION_INFO")) {
                     validStateAttr = true;
        }
        
        return validStateAttr;
    }

    /**
     * For ADDITIONAL_WHERE_CLAUSE only the search type code becomes 100 and the item state column
     * is left unset. For any other name the column is set, to null if the name is unknown. A null
     * attribute name throws from getItemStateColumn.
     */
    private static void setItemStateSearchColumn(BtextSearchConfigAttr textSearchConfigAttr, SearchCondition sCondition) {
        if (isSearchConditionAdditionalWhereClause(sCondition)) {
            textSearchConfigAttr.setSearchTypeCode(new Long(100L));
        } else {
            String columnName = sCondition.getAttributeName();
            Long itemStateCol = getItemStateColumn(columnName);
            
            textSearchConfigAttr.setItemStateColumn(itemStateCol);
        }
    }

    // Maps an item state column name to its negative column code; null when the name is unknown.
    public static Long getItemStateColumn(String columnName) {
        // attrName must be non-null, and matching ignores case. The same codes appear again in the
        // SearchCriteria overload of setItemStateSearchColumn, so a change here must be made there
        // too.
        Long itemStateCol = null;
        
        if (columnName.equalsIgnoreCase("any")) {
            itemStateCol = new Long(-1L);
        } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND")) {
            itemStateCol = new Long(-100L);
        } else if (columnName.equalsIgnoreCase("OVERALL_ERROR_IND")) {
            itemStateCol = new Long(-117L);
        } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND_1")) {
            itemStateCol = new Long(-141L);
        } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND_2")) {
            itemStateCol = new Long(-142L);
        } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND_3")) {
            itemStateCol = new Long(-143L);
        } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND_4")) {
            itemStateCol = new Long(-144L);
        } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND_5")) {
            itemStateCol = new Long(-145L);
        } else if (columnName.equalsIgnoreCase("VALIDATION_LEVEL_IND")) {
            itemStateCol = new Long(-118L);
        } else if (columnName.equalsIgnoreCase("ITEM_ID")) {
            itemStateCol = new Long(-106L);
        } else if (columnName.equalsIgnoreCase("IS_DUPLICATE")) {
            itemStateCol = new Long(-101L);
        } else if (columnName.equalsIgnoreCase("MESSAGE_ID")) {
            itemStateCol = new Long(-102L);
        } else if (columnName.equalsIgnoreCase("TRANSACTION_ID")) {
            itemStateCol = new Long(-103L);
        } else if (columnName.equalsIgnoreCase("CREATION_DATETIME")) {
            itemStateCol = new Long(-104L);
        } else if (columnName.equalsIgnoreCase("CREATED_BY")) {
            itemStateCol = new Long(-107L);
        } else if (columnName.equalsIgnoreCase("LAST_UPDATE_DATETIME")) {
            itemStateCol = new Long(-105L);
        } else if (columnName.equalsIgnoreCase("LAST_UPDATE_BY")) {
            itemStateCol = new Long(-108L);
        } else if (columnName.equalsIgnoreCase("ATTR_LAST_UPDATE_DATETIME")) {
            itemStateCol = new Long(-115L);
        } else if (columnName.equalsIgnoreCase("ATTR_LAST_UPDATE_BY")) {
            itemStateCol = new Long(-116L);
        } else if (columnName.equalsIgnoreCase("EXTERNAL_SESSION_INFO")) {
            itemStateCol = new Long(-109L);
        } else if (columnName.equalsIgnoreCase("RECORD_STATE")) {
            itemStateCol = new Long(-111L);
        } else if (columnName.equalsIgnoreCase("PRODUCTION_STATE")) {
            itemStateCol = new Long(-112L);
        } else if (columnName.equalsIgnoreCase("WORKFLOW_STATE")) {
            itemStateCol = new Long(-113L);
        }
        
        return itemStateCol;
    }

    /**
     * Here "any" is tested before ADDITIONAL_WHERE_CLAUSE, and an unknown name leaves the config
     * untouched rather than setting a null column. getKey() must not return null. The codes repeat
     * getItemStateColumn and must stay in step with it.
     */
    private static void setItemStateSearchColumn(BtextSearchConfigAttr textSearchConfigAttr, SearchCriteria sCondition) {
        String columnName = sCondition.getKey();
        
        if (columnName.equalsIgnoreCase("any")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-1L));
        } else if (isSearchConditionAdditionalWhereClause(sCondition)) {
            textSearchConfigAttr.setSearchTypeCode(new Long(100L));
        } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-100L));
        } else if (columnName.equalsIgnoreCase("VALIDATION_LEVEL_IND")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-118L));
        } else if (columnName.equalsIgnoreCase("OVERALL_ERROR_IND")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-117L));
        } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND_1")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-141L));
        } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND_2")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-142L));
        } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND_3")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-143L));
        } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND_4")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-144L));
        } else if (columnName.equalsIgnoreCase("HAS_ERROR_IND_5")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-145L));
        } else if (columnName.equalsIgnoreCase("ITEM_ID")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-106L));
        } else if (columnName.equalsIgnoreCase("IS_DUPLICATE")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-101L));
        } else if (columnName.equalsIgnoreCase("MESSAGE_ID")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-102L));
        } else if (columnName.equalsIgnoreCase("TRANSACTION_ID")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-103L));
        } else if (columnName.equalsIgnoreCase("CREATION_DATETIME")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-104L));
        } else if (columnName.equalsIgnoreCase("CREATED_BY")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-107L));
        } else if (columnName.equalsIgnoreCase("LAST_UPDATE_DATETIME")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-105L));
        } else if (columnName.equalsIgnoreCase("LAST_UPDATE_BY")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-108L));
        } else if (columnName.equalsIgnoreCase("ATTR_LAST_UPDATE_DATETIME")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-115L));
        } else if (columnName.equalsIgnoreCase("ATTR_LAST_UPDATE_BY")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-116L));
        } else if (columnName.equalsIgnoreCase("EXTERNAL_SESSION_INFO")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-109L));
        } else if (columnName.equalsIgnoreCase("RECORD_STATE")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-111L));
        } else if (columnName.equalsIgnoreCase("PRODUCTION_STATE")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-112L));
        } else if (columnName.equalsIgnoreCase("WORKFLOW_STATE")) {
            textSearchConfigAttr.setItemStateColumn(new Long(-113L));
        }
    }

    /**
     * A null operator and any unrecognised operator both give 16, the same as "like". Symbol
     * operators are matched exactly, with no trim, so " = " also becomes 16. "<>" and "NOT MATCH"
     * share 11. When the operator is non-null, the attribute name must be non-null.
     */
    private static void setItemStateSearchTypeCode(BtextSearchConfigAttr textSearchConfigAttr, SearchCondition sCondition) {
        String operator = sCondition.getOperator();
        
        if (operator == null) {
            textSearchConfigAttr.setSearchTypeCode(new Long(16L));
        } else {
            // Only this overload maps "any" with "contains" to 0. The SearchCriteria overload
            // sends "contains" to the default 16.
            if (sCondition.getAttributeName().equalsIgnoreCase("any") && operator.equalsIgnoreCase("contains")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(0L));
            } else if (operator.equals("=")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(10L));
            } else if (operator.equals("<>") || (operator.equalsIgnoreCase("NOT MATCH"))) {
                textSearchConfigAttr.setSearchTypeCode(new Long(11L));
            } else if (operator.equals(">")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(12L));
            } else if (operator.equals(">=")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(13L));
            } else if (operator.equals("<")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(14L));
            } else if (operator.equals("<=")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(15L));
            } else if (operator.equalsIgnoreCase("like")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(16L));
            } else if (operator.equalsIgnoreCase("not like")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(17L));
            } else if (operator.equalsIgnoreCase("IS NULL")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(18L));
            } else if (operator.equalsIgnoreCase("IS NOT NULL")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(19L));
            } else if (operator.equalsIgnoreCase("IN")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(20L));
            } else if (operator.equalsIgnoreCase("NOT IN")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(21L));
            } else {
                textSearchConfigAttr.setSearchTypeCode(new Long(16L));
            }
        }
    }

    private static void setItemStateSearchTypeCode(BtextSearchConfigAttr textSearchConfigAttr, SearchCriteria sCondition) {
        String operator = sCondition.getOperator();
        
        if (operator == null) {
            textSearchConfigAttr.setSearchTypeCode(new Long(16L));
        } else {
            if (operator.equals("=")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(10L));
            } else if (operator.equals("<>") || (operator.equalsIgnoreCase("NOT MATCH"))) {
                textSearchConfigAttr.setSearchTypeCode(new Long(11L));
            } else if (operator.equals(">")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(12L));
            } else if (operator.equals(">=")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(13L));
            } else if (operator.equals("<")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(14L));
            } else if (operator.equals("<=")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(15L));
            } else if (operator.equalsIgnoreCase("like")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(16L));
            } else if (operator.equalsIgnoreCase("not like")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(17L));
            } else if (operator.equalsIgnoreCase("IS NULL")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(18L));
            } else if (operator.equalsIgnoreCase("IS NOT NULL")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(19L));
            } else if (operator.equalsIgnoreCase("IN")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(20L));
            } else if (operator.equalsIgnoreCase("NOT IN")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(21L));
            } else {
                textSearchConfigAttr.setSearchTypeCode(new Long(16L));
            }
        }
    }

    /**
     * The operator is trimmed here, unlike the item state versions, so " = " still maps to 10. The
     * case-insensitive flag is copied before any branch, so it also applies when the operator
     * falls through. "NOT MATCH" has no code of its own here, and any unrecognised operator is
     * handed to setTextSearchTypeCode with the original condition, not the trimmed operator.
     */
    private static void setRelationalSearchTypeCode(BtextSearchConfigAttr textSearchConfigAttr, SearchCondition sCondition) {
        String operator = sCondition.getOperator() == null ? null : sCondition.getOperator().trim();
        textSearchConfigAttr.setCaseInsensitiveInd(sCondition.getCaseInsensitiveSearch());
        
        if (operator == null) {
            textSearchConfigAttr.setSearchTypeCode(new Long(16L));
        } else {
            if (operator.equals("=")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(10L));
            } else if (operator.equals("<>")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(11L));
            } else if (operator.equals(">")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(12L));
            } else if (operator.equals(">=")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(13L));
            } else if (operator.equals("<")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(14L));
            } else if (operator.equals("<=")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(15L));
            } else if (operator.equalsIgnoreCase("like")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(16L));
            } else if (operator.equalsIgnoreCase("not like")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(17L));
            } else if (operator.equalsIgnoreCase("IS NULL")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(18L));
            } else if (operator.equalsIgnoreCase("IS NOT NULL")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(19L));
            } else if (operator.equalsIgnoreCase("IN")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(20L));
            } else if (operator.equalsIgnoreCase("NOT IN")) {
                textSearchConfigAttr.setSearchTypeCode(new Long(21L));
            } else {
                setTextSearchTypeCode(textSearchConfigAttr, sCondition);
            }
        }
    }

    /**
     * Builds a user preference from web service sort conditions and projections. It returns null
     * when projections is null, discarding any sort conditions. A null sortConditions gives an
     * empty sort set. masterRepositoryObj and its mapping list must be non-null. It throws
     * CatalogException for a sort on a format attribute that is unknown or not searchable, or on
     * an unknown item state column.
     */
    public static BuserPreference convertSortConditionsToUserPreference(SortCondition[] sortConditions, String[] projections, MasterRepositoryObject masterRepositoryObj, Bsession bsession) throws Exception {

        logger.fine("Enter");
        
        if (projections == null) {
            logger.fine("projections == null; return.");
            return null;
        }
        
        BuserPreference userPreference = new BuserPreference();
        // map the searchable repository format attribute mappings by format attribute id
        HashMap<Long, BrepositoryFmtAttrMapping> formatAttrMappingMap = new HashMap<Long, BrepositoryFmtAttrMapping>();
        Iterator<BrepositoryFmtAttrMapping> iter = masterRepositoryObj.getRepositoryFmtAttrMappingList().iterator();
        
        while (iter.hasNext()) {
            BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
            
            // Only mappings with searchable indicator 1 are kept. A later mapping with the same
            // format attribute id replaces an earlier one.
            if (fmtAttrMapping.getSearchableInd() != null && fmtAttrMapping.getSearchableInd().longValue() == 1) {
                 formatAttrMappingMap.put(fmtAttrMapping.getBformatAttr().getFormatAttrId(), fmtAttrMapping);
            }
        }
        
        HashSet<BuserPrefSortAttr> userPrefSortAttrSet = new HashSet<BuserPrefSortAttr>();
        HashSet<BuserPrefDisplayAttr> userPrefDisplayAttrSet = new HashSet<BuserPrefDisplayAttr>();

        if (sortConditions != null) {
            logger.fine("num sort conditions: " + sortConditions.length);
            
            // A condition with a null or empty attribute name is skipped silently but still uses
            // its index. The later sort attributes keep their original positions, so sequence
            // numbers can have gaps: with the second of three skipped, the result holds 1 and 3.
            for (int i = 0; i < sortConditions.length; i++) {
                SortCondition sCondition = sortConditions[i];
                BuserPrefSortAttr userPrefSortAttr = new BuserPrefSortAttr();
                userPrefSortAttr.setUserPrefSortAttrId(new Long(((i+1)*-1))); // initial pref attr will always be negative
                // The sequence follows the array index. For example, the third condition gets
                // seqNum 3 and id -3.
                userPrefSortAttr.setSeqNum(new Long(i+1));
                
                // Only an explicit false gives DESC; a null ascending value sorts ascending.
                if (sCondition.getAscending() != null && sCondition.getAscending() == false) {
                    userPrefSortAttr.setAscDescCode("DESC");
                } else {
                    userPrefSortAttr.setAscDescCode("ASC");
                }
                
                logger.fine("asc or desc: " + userPrefSortAttr.getAscDescCode());

                // see if we have a format attribute or if its an item state column
                if (sCondition.getAttributeName() != null && sCondition.getAttributeName().length() != 0) {
                    
                    // The prefix test uses the untrimmed name, but the id is parsed from the
                    // trimmed one. A name with leading spaces, such as " F_...", falls to the item
                    // state branch instead, finds no column there and throws.
                    if (sCondition.getAttributeName().startsWith("F_")) {
                        logger.fine("attr: " + sCondition.getAttributeName());
                        Long fmtAttrId = getFormatAttrIdFromFName(sCondition.getAttributeName().trim());
                        // An id with no searchable mapping is absent from the map, so the sort is
                        // rejected below.
                        BrepositoryFmtAttrMapping mapping = formatAttrMappingMap.get(fmtAttrId);
                        
                        if (mapping == null || mapping.getSearchableInd() == null || mapping.getSearchableInd().longValue() != 1) {
                            Object vargs[] = { sCondition.getAttributeName() };
                            throw new CatalogException("bean.item.ssb", "ssb.item.sortError", vargs, null);
                        }
                        BformatAttr curFormatAttr = new BformatAttr();
                        curFormatAttr.setFormatAttrId(fmtAttrId);
                        userPrefSortAttr.setBformatAttr(curFormatAttr);
                        userPrefSortAttrSet.add(userPrefSortAttr);
                    } else { // ItemStateColumn
                        String columnName = sCondition.getAttributeName();
                        Long itemStateCol = getItemStateColumn(columnName);
                        
                        if (itemStateCol == null) {
                            Object vargs[] = { sCondition.getAttributeName() };
                            throw new CatalogException("bean.item.ssb", "ssb.item.sortError", vargs, null);
                        }
                        
                        userPrefSortAttr.setItemStateColumn(itemStateCol);
                        userPrefSortAttrSet.add(userPrefSortAttr);
                    }
                    
                }
                
            } // for
        }
        userPreference.setBuserPrefSortAttrs(userPrefSortAttrSet);
        // now build projections
        for (int i = 0; i < projections.length; i++) {
            // A null element throws here.
            String attrName = projections[i];
            logger.fine("projection[" + ": " + (i + 1) + "]: " + attrName);
            
            if (attrName.startsWith("F_")) {
                BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
                Long fmtAttrId = getFormatAttrIdFromFName(attrName.trim());
                String langExt = getLanguageNameFromFName(attrName.trim());
                Blanguage lang = null;
                // With no language extension the display attribute keeps a null language.
                if (langExt != null && langExt.length() > 0)
                    lang = adminFacade.getLanguageByExtension(langExt, bsession);
                // Unlike the sort branch, which builds a stub holding only the id, this loads the
                // full format attribute. The id is not checked against the searchable mappings, so
                // display attributes need not be searchable.
                BformatAttr curFormatAttr = fmtAttrManager.getFormatAttrObj(fmtAttrId);
                upda.setBformatAttr(curFormatAttr);
                upda.setSeqNum(new Long(i+1));
                upda.setUserPrefDisplayAttrId(new Long(((i+1)*-1)));
                
                upda.setBlanguage(lang);
                userPrefDisplayAttrSet.add(upda);
            }
            
        } // for
        
        userPreference.setBuserPrefDisplayAttrs(userPrefDisplayAttrSet);

        logger.fine("Exit");
        
        return userPreference;
        
    }

}
