package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.util.XMLUtils;

/**
 *  This class holds a single diff between two records 
 */
public class RepositoryItemRollback 
{

    //holds the tab of the attribute
    private String tab = "";
    
    //holds the group of the attribute
    private String group = "";

    //holds the name of the attribute
    private String name;
    
    //holds whether the attribute can be editted or not
    private boolean canEdit = false;
    
    //holds the attr_id of the attribute
    private Long attrId = new Long(-1);
    
    //holds the oldValue of the attribute
    private String oldValue;

    //holds the newValue of the attribute
    private String newValue;

    //holds whether the value changed or not
    private boolean hasChanged = true;

    //used to print attributes in a special sorted order
    private int sequenceNum;
    
    /**
     * Tab and group sequence numbers are stored as given. No default of 99 is applied here, unlike
     * the BformatAttr constructor of RepositoryItemDiff.
     */
    private int tabSequenceNum;
    
    private int groupSequenceNum;
    
    /**
     * Stays null unless set by the full constructor or by setLanguage.
     */
    private Blanguage language = null;
    
    /**
     * Class Constructor
     */
    public RepositoryItemRollback(String inTab, String inGroup, String inName,
                               Long inAttrId, boolean anCanEdit,
                               String inNewValue, String inOldValue, 
                               int inSequenceNum, int inTabSequenceNum, 
                               int inGroupSequenceNum, Blanguage lang) 
    {
        tab = inTab;
        group = inGroup;
        name = inName;
        // The default of -1 applies only to the no-argument constructor. Here attrId is taken as
        // passed, null included.
        attrId = inAttrId;
        canEdit = anCanEdit;
        //Normalize iputs
        oldValue = XMLUtils.substituteXmlSpecialChars(inOldValue);
        newValue = XMLUtils.substituteXmlSpecialChars(inNewValue);
        // Change is decided case-insensitively with no data type, so values that differ only in
        // case count as unchanged.
        hasChanged = valueHasChanged(oldValue, newValue);
        // An attribute whose value did not change is never editable, whatever anCanEdit said. This
        // holds only at construction, because setCanEdit and the value setters do not re-check it.
        if (!hasChanged)
        {
            canEdit = false;
        }    
        sequenceNum = inSequenceNum;
        tabSequenceNum = inTabSequenceNum;
        groupSequenceNum = inGroupSequenceNum;
        language = lang;
    }
    
    /**
     * Class Constructor
     */
    public RepositoryItemRollback() 
    {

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
    public String getName() 
    {
        return name;
    }

    /**
     * Sets the attribute's oldValue
     * @param inValue the attribute's oldValue
     */
    public void setOldValue(String inValue) 
    {
        // Setting values after construction does not recompute hasChanged or canEdit.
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
     * Attribute ID
     * @return Returns the attrId.
     */
    public Long getAttrId() 
    {
        return attrId;
    }
    
    /**
     * @param attrId The attrId to set.
     */
    public void setAttrId(Long attrId) 
    {
        this.attrId = attrId;
    }
    
    /**
     * Get whether the attribute can be editted
     * @return Returns the canEdit.
     */
    public boolean getCanEdit() 
    {
        return canEdit;
    }
    
    /**
     * Set whether an attribute should be editted 
     * @param canEdit The canEdit to set.
     */
    public void setCanEdit(boolean canEdit) 
    {
        this.canEdit = canEdit;
    }
    
    /**
     *  The tab of the attribute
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
     * The group of attribute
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
     * @param hasChanged The hasChanged to set
     */
    public void setHasChanged(boolean hasChanged) {
        this.hasChanged = hasChanged;
    }
    
    /**
     * The language Object
     * @return Returns the language.
     */
    public Blanguage getLanguage() 
    {
        return language;
    }
    
    /**
     * @param language The language to set.
     */
    public void setLanguage(Blanguage language) 
    {
        this.language = language;
    }
    
}
