/*
 * Builds one attribute value by joining up to ten configured sources with a delimiter.
 * getPropertyKeyList names the settings shown on the editing screen, and validate reads the same
 * keys back from propertyHash, so the two sets of key strings must match exactly. Each source is
 * either an attribute name looked up on the item or a literal that starts with a quote. The joined
 * text is written to attrName on the item, and validate reports success even when nothing is
 * written.
 */
package com.mitevan.epim.shared.validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class AttributesCalc extends BaseCustomValidationAction {

    public AttributesCalc() {
        super();
    }

    /**
     * returns special property keys for editing in the screen.
     * 
     * @return  list of properties: the delimiter and up to ten attributes
     *  or quoted literals to concatenate
     * @throws Exception
     */
    public Collection<String> getPropertyKeyList() throws Exception 
    {
        // The order here is the order validate walks the slots, 1 to 10; validate rebuilds these
        // same key strings with String.valueOf(i), so renaming one here breaks the lookup.
        ArrayList<String> propertyList = new ArrayList<String>();    
        propertyList.add("Delimiter");
        propertyList.add("Concatenating From Attribute 1");
        propertyList.add("Concatenating From Attribute 2");
        propertyList.add("Concatenating From Attribute 3");
        propertyList.add("Concatenating From Attribute 4");
        propertyList.add("Concatenating From Attribute 5");
        propertyList.add("Concatenating From Attribute 6");
        propertyList.add("Concatenating From Attribute 7");
        propertyList.add("Concatenating From Attribute 8");
        propertyList.add("Concatenating From Attribute 9");
        propertyList.add("Concatenating From Attribute 10");
        return (propertyList);
    }// endof getPropertyKeyList

    /**
     *  Concatenates the configured attribute values and 
     *  quoted literals, separated by the delimiter, and 
     *  stores the result in the given attribute
     *  
     *  return true 
     */
    public boolean validate(String attrName, String attrValue, ItemObject itemData, HashMap<String,String> propertyHash, StringBuffer errMsg) throws Exception 
    {
        String curAttrName , curVal, literalVal;
        StringBuffer concatenatedAttrValBuf = null;
        getLogger().fine("Enter with attrName = " + attrName + ", attrValue = " + attrValue);

        // Without a target attribute there is nowhere to store a result, so it succeeds without
        // reading any property.
        if (attrName == null || attrName.length() == 0) 
        {
            return true;
        }

        // A missing delimiter means values are joined directly; trimming also turns a space-only
        // delimiter into none, and a delimiter of ", " into ",".
        String delimiter = propertyHash.get("Delimiter");
        if(null==delimiter)
            delimiter = "";
        else
        {
            delimiter = delimiter.trim();
            if(delimiter.equals(""))
                delimiter = "";
        }
            //append the value of each supplied property
        curAttrName = ""; curVal = ""; literalVal = "";
        
        // Absent or empty slots are skipped without adding a delimiter, so with only slots 1 and 3
        // set and delimiter "," the result is A,C rather than A,,C.
        for(int i=1; i<=10; i++)
        {
            literalVal = "";
            curAttrName = propertyHash.get("Concatenating From Attribute " + String.valueOf(i));
            if(null != curAttrName && !curAttrName.equals(""))
            {
                try
                {
                    char firstChar = curAttrName.charAt(0);
                    // Anything not starting with ' or " is an attribute name; a missing value
                    // counts as empty text but still takes its place, so A, null, C gives A,,C.
                    if( firstChar != '\'' && firstChar != '"')
                    {
                        curVal = itemData.getDataByFormatAttrName(curAttrName);
                        if(null == curVal)
                            curVal = "";        
                        getLogger().fine(" curAttrName = " + curAttrName + " attrVal = " + curVal);
                    }
                    else // literal
                    {
                        getLogger().fine(" before literal: " + curAttrName);
                        // The opening quote is always dropped, and a closing quote only if it
                        // matches the opening one: 'abc' and 'abc both give abc, 'ab" gives ab",
                        // and a lone ' gives empty text.
                        literalVal = curAttrName.substring(1);
                        if(literalVal == null || literalVal.equals(""))
                            curVal = "";
                        else
                        {
                            char lastChar = literalVal.charAt(literalVal.length()-1);
                            if(lastChar == firstChar)
                                curVal = literalVal.substring(0,literalVal.length()-1);
                            else
                                curVal = literalVal;
                        }
                        getLogger().fine(" after literalVal = " + curVal);
                    }
                    // The buffer is created by the first slot that yields a value, so the
                    // delimiter goes only between values and never before the first.
                    if(concatenatedAttrValBuf == null)
                        concatenatedAttrValBuf = new StringBuffer();
                    else 
                        concatenatedAttrValBuf.append(delimiter);
                
                    concatenatedAttrValBuf.append(curVal);
                }
                catch(Exception ex)
                {
                    // A failure in one slot is logged and that slot adds nothing, while the
                    // remaining slots still run.
                    getLogger().severe(ex);
                }
            }
        }

        // A null buffer means no slot produced a value, and the target attribute is then left
        // unchanged.
        if(concatenatedAttrValBuf != null)
        {
            getLogger().fine("concatenatedAttrValBuf.toString() = " + concatenatedAttrValBuf.toString());
            try
            {
                // A failed write is only logged, so validate still returns true.
                itemData.updateItemDataByFormatAttrName(attrName,concatenatedAttrValBuf.toString(),false);
            }
            catch(Exception ex)
            {
                getLogger().severe(ex);
            }
        }
        else
        {
            getLogger().severe("concatenatedAttrValBuf is null, no attributes found!");
        }
        return(true);
    }//endof validate

}//endof AttributesCalc
