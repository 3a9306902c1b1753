package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.shared.util.ValidationStopException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import org.hibernate.Session;

public abstract class CatalogValidator implements BaseCatalogValidator {
    
    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    
    protected Bsession bsession;
    
    protected MasterDetailObject masterDetailObject;
    protected MasterDetailObject systemMdo;
    
    
    private class ValidationResult {
        
        private int errorCounter = 0;
        private int errorSeverity = 0;
        
        public ValidationResult()
        {
            errorCounter = 0;
            errorSeverity = 0;
        }
        
        public ValidationResult( int errorCounter, int errorSeverity )
        {
            this.errorCounter  = errorCounter;
            this.errorSeverity = errorSeverity;
        }
        
        public int getErrorCounter()
        {
            return( errorCounter );
        } // end of getErrorCounter()
        
        public void setErrorCounter( int value )
        {
            errorCounter = value;
        } // end of setErrorCounter()
        
        public int getErrorSeverity()
        {
            return( errorSeverity );
        } // end of getErrorSeverity()
        
        public void setErrorSeverity( int value )
        {
            errorSeverity = value;
        } // end of setErrorSeverity()
    } // end of class ValidationResult
    
    
    /**
     *  private methods
     */
    private BmasterRepositoryItem setupBmasterRepositoryItem( CustomRepositoryItem itemData,
        MasterDetailObject systemMdo
    ) throws Exception {
        
        BmasterRepositoryItem mRepItem = new BmasterRepositoryItem();
        
        // Primary key values are read from the item map under "F_" plus the format attribute id,
        // e.g. id 42 is looked up as "F_42".
        mRepItem.setRepositoryId( new Long( itemData.getRepositoryId().longValue() ) );
        mRepItem.setItemId( itemData.getItemId() );
        
        // populate pkey columns with input data
        // loop through all columns defined as part of the primary key for the format of this repository item
        Iterator<Long> iter = systemMdo.getPkFormatAttrMap().keySet().iterator();
        
        while (iter.hasNext())
        {
            Long key = (Long)iter.next();  // primary key sequence number
            
            BformatAttr fa = (BformatAttr)systemMdo.getPkFormatAttrMap().get( key );  // format attibute object
            
            String fName = "F_" + fa.getFormatAttrId().longValue();
            CustomFormatAttrValue cfav = (CustomFormatAttrValue)itemData.getItemMap().get( fName );  // an attribute value object
            
            if ((cfav != null) && (cfav.getValue() != null ))
            {
                // found key attribute in the input data map.
                // get the attribute value from the list and set it on the appropriate key field in the master item object
                if (key.longValue() == 1) mRepItem.setPkCol1( cfav.getValue() );
                else if (key.longValue() == 2) mRepItem.setPkCol2( cfav.getValue() );
                else if (key.longValue() == 3) mRepItem.setPkCol3( cfav.getValue() );
                else if (key.longValue() == 4) mRepItem.setPkCol4( cfav.getValue() );
                else if (key.longValue() == 5) mRepItem.setPkCol5( cfav.getValue() );
            } // end of found key attribute in the input data map
        } // end of loop through all the pk formatattrs
        
        
        return( mRepItem );
        
    } // end of setupBmasterRepositoryItem()
    
    
    /**
     * The map keeps insertion order, so callers iterating it see levels 5 down to 1, each starting
     * at a count of 0.
     */
    private static LinkedHashMap<Long,Long> getLevelSeverityHash() {
        
        LinkedHashMap<Long,Long> levelHash = new LinkedHashMap<Long,Long>();
        
        // specify the order of hash entries
        levelHash.put(   5L, 0L );
        levelHash.put(   4L, 0L );
        levelHash.put(   3L, 0L );
        levelHash.put(   2L, 0L );
        levelHash.put(   1L, 0L );
        
        return( levelHash );
        
    } // getLevelSeverityHash()
    
    
    /**
     * A null sequence number, a null value or a sequence number outside 1 to 5 always passes.
     */
    private static boolean isPkLengthOk( Long pkSeqNum, String value ) {
         
        boolean pkLengthOk = true;
        
        if (pkSeqNum != null )
        {
             if(
                (pkSeqNum.intValue() == 1) ||
                (pkSeqNum.intValue() == 2)
             ) {
                 // column length for these values must be between 0 and 128
                 if ((value != null ) && (value.length() > 128 )) pkLengthOk = false;
             }
             else if (pkSeqNum.intValue() == 3)
             {
                 // column length for this value must be between 0 and 120
                 if ((value != null ) && (value.length() > 120 )) pkLengthOk = false;
             }
             // The sequence numbers here never overlap the branches above, so at most one length
             // limit applies.
             if (
                (pkSeqNum.intValue() == 4) ||
                (pkSeqNum.intValue() == 5)
             ) {
                 // column length for these values must be between 0 and 32
                 if ((value != null ) && (value.length() > 32 )) pkLengthOk = false;
             }
         } // end of there is a pk sequence number
        
        return( pkLengthOk );
        
    } // end of isPkLengthOk()
    
    
    /**
     * Code 0 accepts only key attributes, code 1 also accepts master core attributes, and any
     * other code, including negative ones, accepts every attribute.
     */
    private static boolean isAttrInLevel( int validationCode, BformatAttr formatAttrObj ) {

        boolean validationLevelOk = false;
        
        if (validationCode == 0)
        {
            // only primary key attributes
            if (
                (formatAttrObj.getPkeySeqNum() != null) &&
                (formatAttrObj.getPkeySeqNum().intValue() > 0)
            ) validationLevelOk = true;
        } // end of dealing with code 0
        else if (validationCode == 1)
        {
            // primary key or master core attributes
            if (
                (formatAttrObj.getPkeySeqNum() != null) &&
                (formatAttrObj.getPkeySeqNum().intValue() > 0)
            ) validationLevelOk = true;

            if (
                (formatAttrObj.getMasterCoreInd() != null) &&
                (formatAttrObj.getMasterCoreInd().intValue() > 0)
            ) validationLevelOk = true;
        } // end of dealing with code 1
        else 
            // all attributes
        {
            validationLevelOk = true;
        } // end of dealing with other levels
        
        return( validationLevelOk );
        
    } // end of isAttrInLevel()
    
    
    private Vector<Object> validateRepeatableAttrData( CustomFormatAttrValue cfa,
        BformatAttr formatAttrObj, Session session, Connection conn, 
        HashMap<String,CustomFormatAttrValue> missingMap,
        ArrayList<Long> repeatAttrValErrCountList 
    ) throws CatalogException, ValidationStopException {
        
        Vector<Object> valList = new Vector<Object>();
        
        long errorCounter = 0;
        Long basicRuleLevel = new Long( 5L );

        
        // The default separator is written back onto the shared format attribute object, so later
        // users of the same object see "," as well.
        if (
            (formatAttrObj.getRepeatSeparator() == null) ||
            (formatAttrObj.getRepeatSeparator().length() == 0)
        ) {
            // set to default repeat seperator of ","
            formatAttrObj.setRepeatSeparator( "," );
        } // end of no repeat seperator
        
        // Elements wrapped in double quotes may contain the separator without being split.
        String textQualifier = "\"";
        
        if (
            (cfa.getValue() != null ) &&
            (cfa.getValue().trim().length() > 0 )
        ) {
            
            boolean isHierarchy = false;
            if (
                (formatAttrObj.getHierarchyInd() !=  null) &&
                (formatAttrObj.getHierarchyInd().intValue() == 1)
            ) isHierarchy = true;
            
            String val = cfa.getValue();
            // A trailing separator is dropped so it does not yield an empty last element, e.g.
            // "a,b," with "," becomes "a,b". It is stripped only when it ends the string and
            // starts after position 0, so a value that is just the separator is kept whole.
            int lastSeperatorPos = val.lastIndexOf( formatAttrObj.getRepeatSeparator() );
            if (
                (lastSeperatorPos > 0 ) &&
                ((val.length() - lastSeperatorPos) == (formatAttrObj.getRepeatSeparator().length()))
            ) {
                val = val.substring( 0,  lastSeperatorPos );
            }
            Vector<String> valList2 = StringUtils.parseString2( val, formatAttrObj.getRepeatSeparator(),
                textQualifier, isHierarchy, true );
            
            if (
                (valList2 != null) &&
                (valList2.size() > 0)
            ) {
                    
                for (int i = 0; i < valList2.size(); i++)
                {
                    String strVal = (String)valList2.get(i);
                    
                    try
                    {
                        // Each element is validated with its index in the list, so messages and
                        // stored values can refer to the right repeated entry.
                        Object valObject = validateAttrData( i, strVal, formatAttrObj, cfa, false, 
                            session, conn, missingMap );
                        
                        if(
                            formatAttrObj.getDataType().equalsIgnoreCase("DATE") ||
                            formatAttrObj.getDataType().equalsIgnoreCase("DATETIME") ||
                            formatAttrObj.getDataType().equalsIgnoreCase("TIMESTAMP")
                        ) {
                            // keep the raw string value for date and time types
                            valObject = strVal;
                        } 

                        valList.add( valObject );
                    }
                    catch(CatalogException e)
                    {
                        errorCounter++;
                        // A failed element still takes a slot as null, so the result keeps one
                        // entry per parsed element in input order, e.g. "a,bad,c" gives [a, null,
                        // c] and counts one error.
                        valList.add( null );
                    } // end of error in validating against one of the repeatable items
                    
                } // end of loop over the repeatable items in the list
                
            } // end of there is a repeatable attr string
            else
            {
                if (
                    (formatAttrObj.getNullInd() != null ) &&
                    (formatAttrObj.getNullInd().intValue() == 1)
                ) {
                    // A required attribute with nothing to validate is reported with level 5 and
                    // severity 3, the same as in the blank-value branch below.
                    setError( -1L, formatAttrObj.getName(), cfa, 
                        env.getMessageByLocale( "catalog.validation.error.data.required",
                            bsession ), basicRuleLevel, 3,
                            formatAttrObj.getFormatAttrId(), missingMap
                    );
                    
                    errorCounter++;
                    
                }
                
                // The result always holds at least one element; an empty parse becomes a single
                // null entry.
                valList = new Vector<Object>();
                valList.add( null );
            }
        } // end of there is a repeat attr value
        else
        {
            if (
                (formatAttrObj.getNullInd() != null ) &&
                (formatAttrObj.getNullInd().intValue() == 1)
            ) {
                setError( -1L, formatAttrObj.getName(), cfa, 
                    env.getMessageByLocale( "catalog.validation.error.data.required",
                        bsession ), basicRuleLevel, 3,
                        formatAttrObj.getFormatAttrId(), missingMap
                );

                errorCounter++;
            }
            
            // A null or blank value gives a single null entry, the same shape as an empty parse.
            valList = new Vector<Object>();
            valList.add( null );
        } // end of there is no repeat attr value
        
        // A count is added only for attributes that had errors, so the list can be empty when all
        // repeated values pass.
        if (errorCounter > 0 )
        {
            repeatAttrValErrCountList.add( new Long( errorCounter ) );
        } // end of there are errors for this repeatable field
           
        return( valList );
        
    } // end of validateRepeatableAttrData()
            
    
    /**
     * With no rule the severity stays 0; a rule without a severity counts as severity 3. An error
     * count of zero or less leaves the counter at 0.
     */
    private ValidationResult setValidationResult(
        long errorCounter,
        Brule rule
    ) {
        
        ValidationResult result = new ValidationResult();
        
        // Counts beyond the int range do not survive the narrowing to int.
        if (errorCounter > 0) result.setErrorCounter( new Long( errorCounter ).intValue() );
        if (rule != null ) 
        {
            result.setErrorSeverity( (rule.getSeverityInd() == null) ? 3 : rule.getSeverityInd().intValue() );
        } // end of we have a validation rule
                
        return( result );
        
    } // end of setValidationResult()


    /**
     *  Utility to get format attribute by format attribute id
     */
    private BformatAttr getFormatAttr(long fId) throws Exception
    {
        // The system detail object takes precedence whenever it is set; the plain detail object is
        // used only when it is null.
        if (systemMdo == null)
        {
            return masterDetailObject.getBformatAttr(fId);
        }
        else
        {
            return systemMdo.getBformatAttr(fId);
        }
    }
    
} // end of class CatalogValidator
