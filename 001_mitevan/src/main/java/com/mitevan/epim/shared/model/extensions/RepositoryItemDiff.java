package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.util.XMLUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;

/**
 *  This class holds a single diff between two records 
 */
public class RepositoryItemDiff 
{

    //holds the tab of the attribute
    private String tab = "";
    
    //holds the group of the attribute
    private String group = "";

    //holds the name of the attribute
    private String name;

    //holds the oldValue of the attribute
    private String oldValue;

    //holds the newValue of the attribute
    private String newValue;
    
    
    //holds the possible values of the attribute
    private ArrayList<String> valueList = new ArrayList<String>();


    //holds whether the value changed or not
    private boolean hasChanged = true;

    //used to print attributes in a special sorted order
    private int sequenceNum;
    
    /**
     * Stored as given, except in the BformatAttr constructor, which uses 99 when the tab or group
     * has no sequence number.
     */
    private int tabSequenceNum;
    
    private int groupSequenceNum;
    
    private String languageName = "";
    
    private String languageExt = "";

    /**
     * staticAttr and orphanAttr are set only through their setters. No constructor touches them.
     */
    private boolean staticAttr = true;

    private int orphanAttr = 0;

    /**
     * constructor has arguments as follows:
     * @param inTab String
     * @param inGroup String
     * @param inName String
     * @param inNewValue String
     * @param inOldValue String
     * @param hasChanged boolean
     * @param inSequenceNum int
     * @param inTabSequenceNum int
     * @param inGroupSequenceNum int
     */    
    public RepositoryItemDiff(String inTab, String inGroup, String inName, String inNewValue, String inOldValue,
                                boolean hasChanged, int inSequenceNum, int inTabSequenceNum, int inGroupSequenceNum) 
    {
        // This constructor takes hasChanged as given and stores both values without XML
        // substitution, unlike the other value constructors.
        tab = inTab;
        group = inGroup;
        name = inName;
        oldValue = inOldValue;
        // Every constructor takes the new value before the old one. Swapping them leaves
        // hasChanged the same but exchanges what getOldValue and getNewValue return.
        newValue = inNewValue;
        this.hasChanged = hasChanged;
        sequenceNum = inSequenceNum;
        tabSequenceNum = inTabSequenceNum;
        groupSequenceNum = inGroupSequenceNum;
    }
        
    /**
     * constructor has arguments as follows:
     * @param inTab String
     * @param inGroup String
     * @param inName String
     * @param inNewValue String
     * @param inOldValue String
     * @param inSequenceNum int
     * @param inTabSequenceNum int
     * @param inGroupSequenceNum int
     */
    public RepositoryItemDiff(String inTab, String inGroup, String inName, String inNewValue, String inOldValue,
                                int inSequenceNum,
                                int inTabSequenceNum, int inGroupSequenceNum) 
    {
        tab = inTab;
        group = inGroup;
        name = inName;
        //Normalize iputs
        oldValue = XMLUtils.substituteXmlSpecialChars(inOldValue);
        newValue = XMLUtils.substituteXmlSpecialChars(inNewValue);
        
        // Uses the plain case-insensitive comparison with no data type, so "ABC" and "abc" count
        // as unchanged and blank versus missing gets no special handling.
        hasChanged = valueHasChanged(oldValue, newValue);
        this.sequenceNum = inSequenceNum;
        tabSequenceNum = inTabSequenceNum;
        groupSequenceNum = inGroupSequenceNum;
    }
        
    /**
     * constructor has arguments as follows:
     * @param inTab String
     * @param inGroup String
     * @param inName String
     * @param inNewValue String
     * @param inOldValue String
     * @param inSequenceNum int
     * @param dataType String
     * @param inTabSequenceNum int
     * @param inGroupSequenceNum int
     */    
    public RepositoryItemDiff(String inTab, String inGroup, String inName, String inNewValue, String inOldValue,
                                int inSequenceNum, String dataType,
                                int inTabSequenceNum, int inGroupSequenceNum) 
    {
        tab = inTab;
        group = inGroup;
        name = inName;
        //Normalize iputs
        oldValue = XMLUtils.substituteXmlSpecialChars(inOldValue);
        newValue = XMLUtils.substituteXmlSpecialChars(inNewValue);

        // With a data type the comparison is type-aware. For example, "1.50" and "1.5" count as
        // unchanged for DECIMAL.
        hasChanged = valueHasChanged(oldValue, newValue, dataType);
        sequenceNum = inSequenceNum;
        tabSequenceNum = inTabSequenceNum;
        groupSequenceNum = inGroupSequenceNum;
    }


    /**
     * constructor has arguments as follows:
     * @param inTab String
     * @param inGroup String
     * @param inName String
     * @param inNewValue String
     * @param inOldValue String
     * @param inSequenceNum int
     * @param dataType String
     * @param inTabSequenceNum int
     * @param inGroupSequenceNum int
     * @param inLanguageName String
     */    
    public RepositoryItemDiff(String inTab, String inGroup, String inName, String inNewValue, String inOldValue,
                                int inSequenceNum, String dataType,
                                int inTabSequenceNum, int inGroupSequenceNum,
                                String inLanguageName) 
    {
        tab = inTab;
        group = inGroup;
        name = inName;
        //Normalize iputs
        oldValue = XMLUtils.substituteXmlSpecialChars(inOldValue);
        newValue = XMLUtils.substituteXmlSpecialChars(inNewValue);

        hasChanged = valueHasChanged(oldValue, newValue, dataType);
        sequenceNum = inSequenceNum;
        tabSequenceNum = inTabSequenceNum;
        groupSequenceNum = inGroupSequenceNum;
        // Unlike the shorter constructors, this one records the language name. languageExt keeps
        // its empty default.
        languageName = inLanguageName;
    }


    /**
     * constructor has arguments as follows:
     * @param inTab String
     * @param inGroup String
     * @param inName String
     * @param inNewValue String
     * @param inOldValue String
     * @param inSequenceNum int
     * @param dataType String
     * @param inTabSequenceNum int
     * @param inGroupSequenceNum int
     * @param inLanguageName String
     * @param inLanguageExt String
     */
    public RepositoryItemDiff(String inTab, String inGroup, String inName, String inNewValue, String inOldValue,
                                int inSequenceNum, String dataType,
                                int inTabSequenceNum, int inGroupSequenceNum,
                                String inLanguageName, String inLanguageExt) 
    {
        tab = inTab;
        group = inGroup;
        name = inName;
        //Normalize iputs
        oldValue = XMLUtils.substituteXmlSpecialChars(inOldValue);
        newValue = XMLUtils.substituteXmlSpecialChars(inNewValue);

        hasChanged = valueHasChanged(oldValue, newValue, dataType);
        sequenceNum = inSequenceNum;
        tabSequenceNum = inTabSequenceNum;
        groupSequenceNum = inGroupSequenceNum;
        languageName = inLanguageName;
        languageExt = inLanguageExt;
    }
    
    /**
     * constructor has arguments as follows:
     * @param inName String
     * @param inNewValue String
     * @param inOldValue String
     * @param faObj BformatAttr
     */    
    public RepositoryItemDiff(String inName, String inNewValue, String inOldValue,
                                BformatAttr faObj) 
    {
        String attrTab = "";
        String attrGroup = "";
        // 99 is used for a missing tab or group sequence, so such attributes sort after those with
        // lower numbers. sequenceNum is not set by this constructor and stays 0.
        int tabSeq = 99;
        int groupseq = 99;

        if (faObj != null)
        {
 
            // Each link of the group and tab chain may be null, so every access is guarded and
            // falls back to an empty name or 99.
            attrTab = ((faObj.getBattrGroup() != null) && (faObj.getBattrGroup().getBattrTab() != null))
                    ? faObj.getBattrGroup().getBattrTab().getName() : "";
            attrGroup = (faObj.getBattrGroup() != null) ? faObj.getBattrGroup().getName() : "";
            tabSeq = ((faObj.getBattrGroup() != null) && 
                    (faObj.getBattrGroup().getBattrTab() != null) &&
                    (faObj.getBattrGroup().getBattrTab().getSequenceNum() != null))
                    ? faObj.getBattrGroup().getBattrTab().getSequenceNum().intValue(): 99;    
            groupseq = ((faObj.getBattrGroup() != null) &&
                    (faObj.getBattrGroup().getSequenceNum() != null))
                    ? faObj.getBattrGroup().getSequenceNum().intValue(): 99; //Show last
        
        }
        tab = attrTab;
        group =  attrGroup;
        name = inName;
        //Normalize iputs
        oldValue = XMLUtils.substituteXmlSpecialChars(inOldValue);
        newValue = XMLUtils.substituteXmlSpecialChars(inNewValue);

        // Without a BformatAttr the values are compared as VARCHAR.
        hasChanged = valueHasChanged(oldValue, newValue, (faObj == null) ? "VARCHAR" : faObj.getDataType());
        tabSequenceNum = tabSeq;
        groupSequenceNum = groupseq;
    }
        
    /**
     * Class Constructor
     */
    public RepositoryItemDiff() 
    {
    }

    public boolean getStaticAttr()
    {
    	return this.staticAttr;
    }
    
    public void setStaticAttr(boolean staticAttr)
    {
    	this.staticAttr = staticAttr;
    }
    
    public int getOrphanAttr()
    {
    	return this.orphanAttr;
    }
    
    public void setOrphanAttr(int orphanAttr)
    {
    	this.orphanAttr = orphanAttr;
    }

    /**
     * Sets the sequence number of the attribute
     * @param seqNum the sequence number of the attribute
     */
    public void setSequenceNum(int seqNum) 
    {
        sequenceNum = seqNum;
    }

    /**
     * Gets the sequence number of the attribute
     * @return the sequence number of the attribute
     */
    public int getSequenceNum() 
    {
        return sequenceNum;
    }

    /**
     * Sets the attribute's name
     * @param inName the attribute's name
     */
    public void setName(String inName) 
    {
        name = inName;
    }

    /**
     * Gets the attribute's name
     * @return the attribute's name
     */
    public String getName() {
        return name;
    }

    public void setLanguageName(String inName) 
    {
        languageName = inName;
    }

    public String getLanguageName() 
    {
        return languageName;
    }

    public void setLanguageExt(String inName) 
    {
        languageExt = inName;
    }

    public String getLanguageExt() 
    {
        return languageExt;
    }

    /**
     * Sets the attribute's oldValue
     * @param inValue the attribute's oldValue
     */
    public void setOldValue(String inValue) 
    {
        // Setting either value afterwards does not recompute hasChanged. Call setHasChanged if the
        // values change.
        oldValue = inValue;
    }
    
    /**
     * Gets the attribute's old value
     * @return oldValue
     */
    public String getOldValue()
    {
        return oldValue;
    }
    
    /**
     * Sets the attribute's newValue
     * @param inValue the attribute's newValue
     */
    public void setNewValue(String inValue)
    {
        newValue = inValue;
    }

    /**
     * Gets the new value
     * @return the new value
     */
    public String getNewValue() 
    {
        return newValue;
    }

    /**
     * Gets whether the record values are different
     * @return true|false
     */
    public boolean getHasChanged() 
    {
        return hasChanged;
    }

    /**
     * Performs a string comparison to determine if the attribute value has changed
     * @param oldValue String
     * @param newValue String
     * @return boolean
     */
    private static boolean valueHasChanged(String oldValue, String newValue) 
    {
        // Precondition: oldValue must not be null, because equalsIgnoreCase is called on it. A
        // null newValue yields true.
        boolean returnValue = false;
        
        if (!oldValue.equalsIgnoreCase(newValue)) 
        {
            returnValue = true;
        }
        return returnValue;
    }
    

    /**
     * Performs a string comparison to determine if the attribute value has changed
     * @param oldValue1 String
     * @param newValue1 String
     * @param dataType String
     * @return boolean
     */
    private static boolean valueHasChanged(String oldValue1, String newValue1, String dataType) 
    {
        // Decides change in a fixed order: blank checks first, then by data type. Null and
        // whitespace-only values are treated alike, so null versus "  " is unchanged while ""
        // versus "x" is changed.
        boolean returnValue = false;
        
        // A missing or empty data type falls back to VARCHAR.
        if ((dataType == null) || (dataType.length() == 0))
        {
            dataType = "VARCHAR";
        }

        if ((oldValue1 == null) && (newValue1 == null))
        {
            return returnValue;
        }        
        
        if (((oldValue1 == null) || ((oldValue1 != null) && (oldValue1.trim().length() == 0))) && 
            ((newValue1 == null) || ((newValue1 != null) && (newValue1.trim().length() == 0))))
        {
            return returnValue;
        }
        
        if (((oldValue1 == null) || (oldValue1.trim().length() == 0)) && 
            (newValue1 != null) && (newValue1.trim().length() > 0))
        {
            returnValue = true;
            return returnValue;
        }

        if (((oldValue1 != null) && (oldValue1.trim().length() > 0)) && 
            ((newValue1 == null) || ((newValue1 != null) && (newValue1.trim().length() == 0))))
        {
            returnValue = true;
            return returnValue;
        }

        // By this point both values are non-null and non-blank, because every blank combination
        // returned above.
        if (dataType.equalsIgnoreCase("INTEGER") ||
            dataType.equalsIgnoreCase("DECIMAL") ||
            dataType.equalsIgnoreCase("CURRENCY") ||
            dataType.equalsIgnoreCase("BIGINT"))
        {
            // Numeric types compare parsed doubles, so "1.0", "1" and " 1 " are equal. If either
            // value fails to parse, both fall back to a case-insensitive string comparison.
            boolean doByString = false;
            
            Double oldVal = null;
            try
            {
                oldVal = new Double(oldValue1);
            }
            catch (Exception _exc)
            {
               
                EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade").log(Level.INFO, "invalid oldValue = " + 
                        oldValue1 + " for the data type = " + dataType);                
                doByString = true;
            }

            Double newVal = null;
            try
            {
                newVal = new Double(newValue1);
            }
            catch (Exception _exc)
            {
                EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade").log(Level.INFO, "invalid newValue = " + 
                        newValue1 + " for the data type = " + dataType);
                doByString = true;
            }

            if (doByString)
            {
                if ((oldValue1 != null) && (!oldValue1.equalsIgnoreCase(newValue1)))
                {
                    returnValue = true;
                }
            }    
            else
            {    
                if (((oldVal == null) && ((newVal != null))) ||
                    ((oldVal != null) && ((newVal == null))))
                {
                    returnValue = true;
                }    
                else if ((oldVal != null) && (newVal != null) && (!oldVal.equals(newVal)))
                {
                    returnValue = true;
                }
            }    
        }    
        else if (dataType.equalsIgnoreCase("DATE") ||
                 dataType.equalsIgnoreCase("DATETIME") ||
                 dataType.equalsIgnoreCase("TIMESTAMP"))
        {
            // Dates use a non-lenient pattern, so an out-of-range field such as month 13 fails to
            // parse and the values fall back to string comparison. parseObject stops at the end of
            // the pattern, so text after it is not compared.
            try
            {
                DateFormat formatter;

                // DATE is parsed as date only. DATETIME and TIMESTAMP also include the time to the
                // second.
                if (dataType.equalsIgnoreCase("DATE"))
                {
                    formatter = new SimpleDateFormat("MM/dd/yyyy");
                }    
                else
                {
                    formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                }     
                        
                formatter.setLenient(false);
                Date oldDate = (Date) formatter.parseObject(oldValue1);
                Date newDate = (Date) formatter.parseObject(newValue1);
                if (!oldDate.equals(newDate))
                {
                    returnValue = true;
                }
            }
            catch (Exception _exc)
            {
                EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade").log(Level.FINE,
                        "cannot format date with  MM/dd/yyyy HH:mm:ss; so will compare by string value.");
                if ((oldValue1 != null) && (!oldValue1.equalsIgnoreCase(newValue1)))
                {
                    returnValue = true;
                }
            }
        } 
        else if (dataType.equalsIgnoreCase("BOOLEAN"))
        {
            // Only "true" and "t" (in any case) and "1" count as true. Every other value,
            // including "yes", is false, so "yes" versus "no" counts as unchanged.
            boolean oldBoolean = setBooleanValue(oldValue1);                
            boolean newBoolean = setBooleanValue(newValue1);                
            
            Boolean oldVal = new Boolean(oldBoolean);
            Boolean newVal = new Boolean(newBoolean);
            
            if (!oldVal.equals(newVal))
            {
                returnValue = true;
            }    
        }                
        else if ((oldValue1 != null) && (newValue1 != null) &&
                 (oldValue1.trim().length() != newValue1.trim().length()))
        {
            // Types not handled above, including VARCHAR, count as changed when their trimmed
            // lengths differ.
            returnValue = true;
        }    
        else if (dataType.equalsIgnoreCase("VARCHAR"))
        {
            // With equal trimmed lengths, VARCHAR compares case-insensitively on the untrimmed
            // text, so "a " versus " a" is changed. Any other unlisted type is reported unchanged.
            if ((oldValue1 != null) && (newValue1 != null) && 
                (!oldValue1.equalsIgnoreCase(newValue1)))  
            {
                returnValue = true;
            }    
        }                         
        return returnValue;
    }
    

    /**
     * Maps a string to a boolean. Null and empty strings map to false.
     */
    private static boolean setBooleanValue(String str)
    {
        boolean retValue = false;
        if (str != null && str.length() > 0)
        {
             if (str.equalsIgnoreCase("true") ||
                 str.equalsIgnoreCase("t") ||
                 str.equals("1"))
            
            {
                retValue = true;
            }
        }
        return retValue;
    }

    /**
     * @return Returns the tab.
     */
    public String getTab() 
    {
        return tab;
    }
    
    /**
     * @param tab The tab to set.
     */
    public void setTab(String tab) 
    {
        this.tab = tab;
    }
    
    /**
     * @return Returns the group.
     */
    public String getGroup() 
    {
        return group;
    }
    
    /**
     * @param group The group to set.
     */
    public void setGroup(String group) 
    {
        this.group = group;
    }
    
    /**
     * @return Returns the valueList.
     */
    public ArrayList<String> getValueList() 
    {
        return valueList;
    }
    
    /**
     * @param valueList The valueList to set.
     */
    public void setValueList(ArrayList<String> valueList) 
    {
        this.valueList = valueList;
    }

    /**
     * @return Returns the groupSequenceNum.
     */
    public int getGroupSequenceNum() 
    {
        return groupSequenceNum;
    }
    
    /**
     * @param groupSequenceNum The groupSequenceNum to set.
     */
    public void setGroupSequenceNum(int groupSequenceNum) 
    {
        this.groupSequenceNum = groupSequenceNum;
    }
    
    /**
     * @return Returns the tabSequenceNum.
     */
    public int getTabSequenceNum() 
    {
        return tabSequenceNum;
    }
    
    /**
     * @param tabSequenceNum The tabSequenceNum to set.
     */
    public void setTabSequenceNum(int tabSequenceNum) 
    {
        this.tabSequenceNum = tabSequenceNum;
    }

    /**
     * @param hasChanged The hasChanged to set
     */
    public void setHasChanged(boolean hasChanged) {
        this.hasChanged = hasChanged;
    }
}
