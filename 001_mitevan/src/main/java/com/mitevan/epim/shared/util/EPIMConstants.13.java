package com.mitevan.epim.shared.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Shared constants and lookup helpers.
 */
public class EPIMConstants
{ 
    /**
     * The manager is fetched once when the class is initialised, and every localized label here is
     * looked up through it.
     */
    public static EnvironmentManager envMgr = EnvironmentManager
            .getInstance();

    /**
     * The final modifier fixes only the array reference. Its rows and entries can still be
     * changed, and any change alters what getSpecialAttrCodeToLabelMap returns.
     */
    public static final String[][] FORMAT_ATTR_SPECIAL_FUNCTION_CODE_TO_LABEL_LIST;

    public static HashMap<String, LinkedHashMap<String, String>> OBJ_LANGUAGE_TRANSLATED_ATTR_MAP;
 

    public static String getLinkRealtionshipSubTypeCodeName(String subTypeCode)
    {
        if (subTypeCode == null)
        {
            // A null sub type code gets the same one-to-many label as a code that matches no row.
            return envMgr.getMessageByLocale("epim.link.sub.type.code.parentChildOneToMany", null, "One to Many (Parent-Child)");
        }

        // Each row is read as {name, code}. The first row whose code matches returns its name, and
        // a row with a null code throws NullPointerException.
        for (String[] pair : linkSubTypeCodeNameValueArray)
        {
            if (pair[1].equals(subTypeCode))
            {
                return pair[0];
            }
        }
        return envMgr.getMessageByLocale("epim.link.sub.type.code.parentChildOneToMany", null, "One to Many (Parent-Child)");
    }

    public static HashSet<Long> getCodeSetPathCodeSet()
    {
        // A fresh set is built on each call, so changes a caller makes to it are not seen by later
        // calls.
        HashSet<Long> retSet = new HashSet<Long>();
        retSet.add(0L);
        retSet.add(1L);
        retSet.add(2L);

        return retSet;
    }

    /*
     * Item action names
     */
    public static  ArrayList<String> getItemActionList()
    {
        // A fresh list is built on each call, and the actions come back in the order they are
        // added here.
        ArrayList<String> actionList = new ArrayList<String>();
         actionList.add("create");
         actionList.add("update");
         actionList.add("delete");
         actionList.add("status change");
         actionList.add("current");
         return actionList;
    }
   
    public static HashSet<Long> getItemStateSet()
    {
        // The listed values are not contiguous; for example, -110, -114 and -119 are not in the
        // set. A fresh set is built on each call, so callers may change it without affecting other
        // callers.
        HashSet<Long> retSet = new HashSet<Long>();
        retSet.add(-100L);
        retSet.add(-101L);
        retSet.add(-102L);
        retSet.add(-103L);
        retSet.add(-104L);
        retSet.add(-105L);
        retSet.add(-106L);
        retSet.add(-107L);
        retSet.add(-108L);
        retSet.add(-109L);
        retSet.add(-111L);
        retSet.add(-112L);
        retSet.add(-113L);
        retSet.add(-115L);
        retSet.add(-116L);
        retSet.add(-117L);
        retSet.add(-118L);
        retSet.add(-120L);
        retSet.add(-121L);
        retSet.add(-122L);
        retSet.add(-141L);
        retSet.add(-142L);
        retSet.add(-143L);
        retSet.add(-144L);
        retSet.add(-145L);

        return retSet;
    }

    public static HashMap<String, String> getSpecialAttrCodeToLabelMap(String profileFormatType)
    {
        HashMap<String, String> specialAttrCodeToLabelMap = new HashMap<String, String>();

        for (int i = 0; i < FORMAT_ATTR_SPECIAL_FUNCTION_CODE_TO_LABEL_LIST.length; i++)
        {
            // Each row is read as {code, label} and needs at least two entries. If a code appears
            // in more than one row, the later row's label wins.
            specialAttrCodeToLabelMap.put(FORMAT_ATTR_SPECIAL_FUNCTION_CODE_TO_LABEL_LIST[i][0], FORMAT_ATTR_SPECIAL_FUNCTION_CODE_TO_LABEL_LIST[i][1]);
        }
                
        // A null or empty format type returns every code from the table. A non-empty format type
        // that matches no branch in the list method returns an empty map.
        if (profileFormatType == null || "".equals(profileFormatType))
        {
            return specialAttrCodeToLabelMap;
        }
        else
        {
            // Extended formats also get the taxonomy name and node labels
            if (profileFormatType != null && profileFormatType.toUpperCase().startsWith("EXTENDED_"))
            {
                // These puts must run before the filtering below so that the extended labels
                // replace the base labels for codes 3 and 2.
                specialAttrCodeToLabelMap.put(String.valueOf(3L), envMgr.getMessageByLocale("profile.taxonomy.view.config.taxonomyNameFormatAttr", null, "Taxonomy Name"));
                specialAttrCodeToLabelMap.put(String.valueOf(2L), envMgr.getMessageByLocale("profile.taxonomy.view.config.taxonomyNodeFormatAttr", null, "Taxonomy Node"));
            }
            
            HashMap<String, String> specialAttrCodeToLabelMapByFormatType = new HashMap<String, String>();
            String code = "";
            ArrayList<String> specialAttrCodeList = getSpecialAttrCodeListByProfileFormatType(profileFormatType);
            for (int i = 0; i < specialAttrCodeList.size(); i++)
            {
                code = specialAttrCodeList.get(i);
                // A code with no row in the base table is stored with a null label. The extended
                // overrides for codes 3 and 2 only appear if the format's list includes those
                // codes, so EXTENDED_ATTR gets neither of them.
                specialAttrCodeToLabelMapByFormatType.put(code, specialAttrCodeToLabelMap.get(code));
            }

            return specialAttrCodeToLabelMapByFormatType;
        }

    }

    public static ArrayList<String> getSpecialAttrCodeListByProfileFormatType(String profileFormatType)
    {
        // A null or empty format type, like an unknown one, yields an empty list, so callers never
        // receive null.
        if (profileFormatType == null || "".equals(profileFormatType))
        {
            return new ArrayList<String>();
        }

        ArrayList<String> specialAttrCodeList = new ArrayList<String>();
        // Format names match without regard to case. The order codes are added is the order of the
        // returned list, but the map built from it in getSpecialAttrCodeToLabelMap does not keep
        // that order.
        if ("EPIM".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(31L));
            specialAttrCodeList.add(String.valueOf(25L));
            specialAttrCodeList.add(String.valueOf(1L));
            specialAttrCodeList.add(String.valueOf(5L));
            specialAttrCodeList.add(String.valueOf(6L));
            specialAttrCodeList.add(String.valueOf(4L));
            specialAttrCodeList.add(String.valueOf(7L));
            specialAttrCodeList.add(String.valueOf(26L));
            specialAttrCodeList.add(String.valueOf(3L));
            specialAttrCodeList.add(String.valueOf(2L));
            specialAttrCodeList.add(String.valueOf(13L));
            specialAttrCodeList.add(String.valueOf(14L));
            specialAttrCodeList.add(String.valueOf(24L));
            specialAttrCodeList.add(String.valueOf(19L));
            specialAttrCodeList.add(String.valueOf(20L));
            specialAttrCodeList.add(String.valueOf(21L));
            specialAttrCodeList.add(String.valueOf(22L));
            specialAttrCodeList.add(String.valueOf(23L));
            specialAttrCodeList.add(String.valueOf(27L));
            specialAttrCodeList.add(String.valueOf(28L));
            specialAttrCodeList.add(String.valueOf(29L));
            specialAttrCodeList.add(String.valueOf(30L));
            specialAttrCodeList.add(String.valueOf(64L));
            specialAttrCodeList.add(String.valueOf(65L));
            specialAttrCodeList.add(String.valueOf(68L));
            specialAttrCodeList.add(String.valueOf(69L));
            specialAttrCodeList.add(String.valueOf(70L));
            specialAttrCodeList.add(String.valueOf(71L));
            specialAttrCodeList.add(String.valueOf(72L));
            specialAttrCodeList.add(String.valueOf(76L));
            specialAttrCodeList.add(String.valueOf(74L));
            specialAttrCodeList.add(String.valueOf(75L));
        }
        else if ("ICON".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(19L));
            specialAttrCodeList.add(String.valueOf(20L));
            specialAttrCodeList.add(String.valueOf(21L));
            specialAttrCodeList.add(String.valueOf(22L));
            specialAttrCodeList.add(String.valueOf(23L));
           
        }
        else if ("DAM_LINK".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(42L));
            specialAttrCodeList.add(String.valueOf(53L));
            specialAttrCodeList.add(String.valueOf(43L));
            specialAttrCodeList.add(String.valueOf(44L));
            specialAttrCodeList.add(String.valueOf(45L));
            specialAttrCodeList.add(String.valueOf(46L));
            specialAttrCodeList.add(String.valueOf(47L));
            specialAttrCodeList.add(String.valueOf(48L));
            specialAttrCodeList.add(String.valueOf(49L));
            specialAttrCodeList.add(String.valueOf(50L));
            specialAttrCodeList.add(String.valueOf(52L));
            specialAttrCodeList.add(String.valueOf(81L));
            specialAttrCodeList.add(String.valueOf(82L));
            specialAttrCodeList.add(String.valueOf(67L));
        }
        else if ("DAM_CONFIG".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(26L));
            specialAttrCodeList.add(String.valueOf(32L));
            specialAttrCodeList.add(String.valueOf(33L));
            specialAttrCodeList.add(String.valueOf(34L));
            specialAttrCodeList.add(String.valueOf(35L));
        }
        else if ("DAM_MASTER".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(26L));
            specialAttrCodeList.add(String.valueOf(41L));
            specialAttrCodeList.add(String.valueOf(51L));
            specialAttrCodeList.add(String.valueOf(31L));
            specialAttrCodeList.add(String.valueOf(1L));
            specialAttrCodeList.add(String.valueOf(5L));
            specialAttrCodeList.add(String.valueOf(4L));
            specialAttrCodeList.add(String.valueOf(7L));
            specialAttrCodeList.add(String.valueOf(83L));
        }
        else if ("DAM_VARIANTS".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(26L));
            specialAttrCodeList.add(String.valueOf(5L));
            specialAttrCodeList.add(String.valueOf(36L));
            specialAttrCodeList.add(String.valueOf(37L));
            specialAttrCodeList.add(String.valueOf(38L));
            specialAttrCodeList.add(String.valueOf(40L));
            specialAttrCodeList.add(String.valueOf(84L));
            specialAttrCodeList.add(String.valueOf(85L));
        }
        else if ("ENABLE_READY".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(31L));
            specialAttrCodeList.add(String.valueOf(25L));
            specialAttrCodeList.add(String.valueOf(1L));
            specialAttrCodeList.add(String.valueOf(5L));
            specialAttrCodeList.add(String.valueOf(6L));
            specialAttrCodeList.add(String.valueOf(4L));
            specialAttrCodeList.add(String.valueOf(7L));
            specialAttrCodeList.add(String.valueOf(68L));
            specialAttrCodeList.add(String.valueOf(69L));
            specialAttrCodeList.add(String.valueOf(70L));
            specialAttrCodeList.add(String.valueOf(71L));
            specialAttrCodeList.add(String.valueOf(72L));
            specialAttrCodeList.add(String.valueOf(76L));
            specialAttrCodeList.add(String.valueOf(74L));
            specialAttrCodeList.add(String.valueOf(75L));
        }
        else if ("EXTENDED_DEF".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(1L));
            specialAttrCodeList.add(String.valueOf(5L));
            specialAttrCodeList.add(String.valueOf(6L));
            specialAttrCodeList.add(String.valueOf(3L));
            specialAttrCodeList.add(String.valueOf(2L));
            specialAttrCodeList.add(String.valueOf(27L));
            specialAttrCodeList.add(String.valueOf(28L));
            specialAttrCodeList.add(String.valueOf(29L));
            specialAttrCodeList.add(String.valueOf(30L));
        }
        else if ("EXTENDED_ATTR".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(13L));
            specialAttrCodeList.add(String.valueOf(6L));
            specialAttrCodeList.add(String.valueOf(27L));
            specialAttrCodeList.add(String.valueOf(28L));
            specialAttrCodeList.add(String.valueOf(29L));
            specialAttrCodeList.add(String.valueOf(30L));
        }
        else if ("EXTENDED_DATA".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(1L));
            specialAttrCodeList.add(String.valueOf(5L));
            specialAttrCodeList.add(String.valueOf(6L));
            specialAttrCodeList.add(String.valueOf(4L));
            specialAttrCodeList.add(String.valueOf(7L));
            specialAttrCodeList.add(String.valueOf(13L));
            specialAttrCodeList.add(String.valueOf(14L));
            specialAttrCodeList.add(String.valueOf(24L));
            specialAttrCodeList.add(String.valueOf(3L));
            specialAttrCodeList.add(String.valueOf(2L));
        }
        else if ("HIERARCHY_CATALOG".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(1L));
            specialAttrCodeList.add(String.valueOf(4L));
            specialAttrCodeList.add(String.valueOf(6L));
            specialAttrCodeList.add(String.valueOf(3L));
            specialAttrCodeList.add(String.valueOf(2L));
            specialAttrCodeList.add(String.valueOf(64L));
            specialAttrCodeList.add(String.valueOf(65L));
        }
        else if ("PUBLISH_PLAN".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(60L));
            specialAttrCodeList.add(String.valueOf(61L));
            specialAttrCodeList.add(String.valueOf(62L));
            specialAttrCodeList.add(String.valueOf(63L));
        }
        else if ("CODE_SET_METADATA".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(66L));
            specialAttrCodeList.add(String.valueOf(73L));
            specialAttrCodeList.add(String.valueOf(4L));
        }

        return specialAttrCodeList;
    }

    /**
     * Returns the localized staging/production label for the given indicator.
     */
    public static final String getStagingProductionName(Long indicator)
    {
        // A null indicator, 0, and any value outside 1 to 3 all return an empty string.
        String result = "";
        if (indicator != null)
        {
            // intValue() keeps only the low 32 bits, so 4294967297L (2^32 + 1) becomes 1 and
            // returns the Staging label.
            switch (indicator.intValue())
            {
            case 0:
                result = "";
                break;
            case 1:
                result = envMgr.getMessageByLocale("staging.label", null, "Staging");
                break;
            case 2:
                result = envMgr.getMessageByLocale("production.label", null, "Production");
                break;
            case 3:
                result = envMgr.getMessageByLocale("pre.staging.label", null, "Pre-Staging");
                break;

            default:
                result = "";
                break;
            }
        }
        return result;
    }

    public static HashSet<Long> getPubXmlAttrPrivewMainColumnSet()
    {
        // A fresh set holding exactly 10 through 16 is built on each call.
        HashSet<Long> typeSet = new HashSet<Long>();
        typeSet.add(10L);
        typeSet.add(11L);
        typeSet.add(12L);
        typeSet.add(13L);
        typeSet.add(14L);
        typeSet.add(15L);
        typeSet.add(16L);

        return typeSet;
    }
    
    /**
     * Lazily builds the map of object names to their translatable attributes.
     */
    public static HashMap<String, LinkedHashMap<String, String>> getObjLanguageTranslatedAttrMap()
    {
        // The map is built on the first call and cached in the public field, and later calls
        // return that same instance. Assigning the field from outside replaces what every later
        // call sees, and setting it back to null makes the next call rebuild it.
        if (OBJ_LANGUAGE_TRANSLATED_ATTR_MAP == null)
        {
            // The rows in each LinkedHashMap keep their insertion order, so Name comes before Desc
            // and Desc before TabName when iterated.
            HashMap<String, LinkedHashMap<String, String>> objHash = new HashMap<String, LinkedHashMap<String, String>>();

            LinkedHashMap<String, String> attrObjHash = new LinkedHashMap<String, String>();
            attrObjHash.put("Name", "name");
            attrObjHash.put("Desc", "description");

            LinkedHashMap<String, String> repoObjHash = new LinkedHashMap<String, String>();
            repoObjHash.put("Name", "name");
            repoObjHash.put("Desc", "description");
            repoObjHash.put("TabName", "tabName");

            LinkedHashMap<String, String> descOnlyAttrObjHash = new LinkedHashMap<String, String>();
            descOnlyAttrObjHash.put("Desc", "description");
            
            LinkedHashMap<String, String> titleOnlyAttrObjHash = new LinkedHashMap<String, String>();
            titleOnlyAttrObjHash.put("Title", "title");

            objHash.put("BattrGroup", attrObjHash);
            // The same LinkedHashMap instance is shared by every key mapped to attrObjHash, so
            // changing it through one object name changes it for all of them.
            objHash.put("BattrTab", attrObjHash);
            objHash.put("BcodeSet", attrObjHash);
            objHash.put("BcodeSetDetail", descOnlyAttrObjHash);
            objHash.put("BcodeSetType", attrObjHash);
            objHash.put("BfileDefinition", attrObjHash);
            objHash.put("BformatAttr", attrObjHash);
            objHash.put("Bgroup", attrObjHash);
            objHash.put("BhomeWidget", attrObjHash);
            objHash.put("BimportConfig", attrObjHash);
            objHash.put("Blanguage", attrObjHash);
            objHash.put("BmasterRepository", repoObjHash);
            objHash.put("Bprofile", attrObjHash);
            objHash.put("BpubContext", attrObjHash);
            objHash.put("BpubContextGroup", attrObjHash);
            objHash.put("BrepositoryGroup", attrObjHash);
            objHash.put("BrmtDsn", attrObjHash);
            objHash.put("BuserPreference", attrObjHash);
            // HashMap.put replaces the earlier BhomeWidget entry, so BhomeWidget ends up mapped to
            // the Title-only map and not to attrObjHash.
            objHash.put("BhomeWidget", titleOnlyAttrObjHash);
            
            // Messages maps to null, so get("Messages") returns null just like an absent key; only
            // containsKey tells the two apart.
            objHash.put("Messages", null);

            OBJ_LANGUAGE_TRANSLATED_ATTR_MAP = objHash;
        }
        return OBJ_LANGUAGE_TRANSLATED_ATTR_MAP;
    }
 

}
