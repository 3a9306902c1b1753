/*
 * Holds one named field's old and new values as strings, plus a flag saying whether they differ.
 * The Long and Timestamp constructors turn non-null values into text and leave null values as
 * empty strings. Those two constructors and the three-string constructor then call
 * determineHasChanged, which picks a comparison type from the field name and passes both strings
 * to valueHasChanged. That method compares the values as numbers, dates, booleans or text. The
 * four-argument constructor, the no-argument constructor and the setters never compare, so
 * hasChanged keeps whatever was passed or set.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.util.DateUtility;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

/**
 * Class holds the attribute difference of the attribute and also checks if the value has changed.
 */
public class FormatAttrDiff {

	private String fieldName = "";
	private String oldValue = "";
	private String newValue = "";
	/**
	 * Defaults to true, so an instance built with the no-argument constructor reports a change
	 * until setHasChanged says otherwise.
	 */
	private boolean hasChanged = true;

    //  fieldname, new value, old value, haschanged
    public FormatAttrDiff(String inFieldName, String inNewValue, String inOldValue, boolean inHasChanged)
    {
            // Arguments come new value before old value, and the flag is stored as given without
            // comparing the values.
            fieldName = inFieldName;
            oldValue = inOldValue;
            newValue = inNewValue;
            hasChanged = inHasChanged;
    }
    
    public FormatAttrDiff(String inFieldName, Long inNewValue, Long inOldValue)
    {
    	fieldName = inFieldName;
        oldValue = "";
        newValue = "";
    	// A null value stays an empty string, which valueHasChanged treats the same as an absent
    	// value.
    	if(inOldValue != null)
    	{
    		oldValue = inOldValue.longValue()+""; // converting long to string
    	}

    	if(inNewValue != null)
    	{
    		newValue = inNewValue.longValue()+ "";
    	}
    	hasChanged = determineHasChanged(fieldName, newValue, oldValue);
    }

    public FormatAttrDiff(String inFieldName, Timestamp inNewValue, Timestamp inOldValue)
    {
    	fieldName = inFieldName;
        oldValue = "";
        newValue = "";
    	if(inOldValue != null)
    	{
    		// When this text does not match the date pattern used in valueHasChanged, the
    		// comparison falls back to case-insensitive string equality.
    		oldValue = DateUtility.toXsDateTime(inOldValue);
    	}

    	if(inNewValue != null)
    	{
    		newValue = DateUtility.toXsDateTime(inNewValue);
    	}
        hasChanged = determineHasChanged(fieldName, newValue, oldValue);
    }

    
    public FormatAttrDiff(String inFieldName, String inNewValue, String inOldValue)
    {
            fieldName = inFieldName;
            oldValue = inOldValue;
            newValue = inNewValue;
            // determineHasChanged reads the fields rather than its arguments, so the fields must
            // be assigned first, and fieldName must not be null.
            hasChanged = determineHasChanged(fieldName, newValue, oldValue);
    }


    private boolean determineHasChanged(String inFieldName, String inNewValue, String inOldValue)
    {
            boolean retValue = false;
            String dataType = "VARCHAR";


            // Fields named in this list, ignoring case, are compared as BIGINT,
            // modificationDatetime as DATETIME, and every other field as VARCHAR. For example,
            // dataSize with old "10" and new "10.0" parses to equal Doubles, so it counts as
            // unchanged.
            if(fieldName.equalsIgnoreCase("attributeSequence") || 
            	fieldName.equalsIgnoreCase("attrSecurityOwnerInd") || 
            	fieldName.equalsIgnoreCase("dynAttrInd") || 
            	fieldName.equalsIgnoreCase("busKeyDupsInd") || 
            	fieldName.equalsIgnoreCase("busKeySeqNum") || 
            	fieldName.equalsIgnoreCase("customWidgetInd") || 
            	fieldName.equalsIgnoreCase("dataSize") || 
            	fieldName.equalsIgnoreCase("decimalPaddingInd") || 
            	fieldName.equalsIgnoreCase("formatAttrId") || 
            	fieldName.equalsIgnoreCase("groupSequence") || 
            	fieldName.equalsIgnoreCase("isPrimaryKey") || 
            	fieldName.equalsIgnoreCase("isRepeatable") || 
            	fieldName.equalsIgnoreCase("isRequired") || 
            	fieldName.equalsIgnoreCase("isStatic") || 
            	fieldName.equalsIgnoreCase("multiLangSupportInd") || 
            	fieldName.equalsIgnoreCase("precision") || 
            	fieldName.equalsIgnoreCase("radix") || 
            	fieldName.equalsIgnoreCase("scale") || 
            	fieldName.equalsIgnoreCase("specialFunctionInd") || 
            	fieldName.equalsIgnoreCase("tabSequence") || 
            	fieldName.equalsIgnoreCase("validationLevelInd") || 
            	fieldName.equalsIgnoreCase("modifiedBy")
            ){
                    dataType = "BIGINT";
            } 
            else if(fieldName.equalsIgnoreCase("modificationDatetime"))
            {
                    dataType = "DATETIME";
            }

            retValue = valueHasChanged(oldValue, newValue, dataType);
            return retValue;
    }

    
	public FormatAttrDiff() 
	{
		
	}

	public void setFieldName(String inName)
	{
		this.fieldName = inName;
	}

	public String getFieldName()
	{
		return this.fieldName;
	}

	public void setOldValue(String inValue)
	{
		this.oldValue = inValue;
	}

	public String getOldValue()
	{
		return this.oldValue;
	}
	

	public void setNewValue(String inValue)
	{

		this.newValue = inValue;
	}

	public String getNewValue()
	{
		return this.newValue;
	}
	

	public boolean getHasChanged()
	{
		return this.hasChanged;
	}

	
	private static boolean valueHasChanged(String oldValue, String newValue)
	{
		boolean returnValue = false;
		
		// Returns true when the texts differ ignoring case; oldValue must not be null.
		if(!oldValue.equalsIgnoreCase(newValue)){
			returnValue = true;
		}

		return returnValue;
	}

	
	private static boolean valueHasChanged(String oldText, String newText, String dataType)
	{		
		boolean returnValue = false;

		// A null or empty type falls back to text comparison.
		if(dataType == null ||  dataType.length() == 0 ){
			dataType = "VARCHAR";
		}

		// Two nulls are unchanged. A null paired with a blank string also fails the next test and
		// returns false.
		if(oldText == null && newText == null){
			return returnValue;
		} 
        else if( ((oldText != null && oldText.trim().length() != 0) || (newText != null &&  newText.trim().length() != 0)))  
		{
			// When one side is blank or null and the other has content, the value counts as
			// changed before any type-specific check runs.
			if( ((oldText != null && oldText.trim().length() != 0) && 
					(newText == null || newText.trim().length() <=0) )) 
					{
					returnValue = true;
					// if past number value exists and present number does not exist						
					} 
			else if(( (oldText == null || oldText.trim().length() <=0) && 
							(newText != null && newText.trim().length() != 0) )){
					returnValue = true;
					// if present number exists and past number does not exist
			}	
			// else check for various datatypes to see if they have changed
			else if(dataType.equalsIgnoreCase("INTEGER") || dataType.equalsIgnoreCase("DECIMAL") || 
							dataType.equalsIgnoreCase("CURRENCY") || dataType.equalsIgnoreCase("BIGINT")) 
			{
				// Both texts are parsed as Double. If either fails to parse, the texts are
				// compared ignoring case instead. For example, "5" against "5.00" gives equal
				// numbers, while "abc" against "5" falls back to the texts and returns true.
				boolean doByString = false;

				Double oldVal = null;
                try
				{
					oldVal = new Double(oldText);
				}
				catch (Exception e)
				{
					EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade").log(Level.INFO, "invalid oldValue = " + oldText + " for the data type = " + dataType );
					doByString = true;
				}

				Double newVal = null;
                try
				{
					newVal = new Double(newText);
				}
				catch (Exception e)
				{
					EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade").log(Level.INFO, "invalid newValue = " + newText + " for the data type = " + dataType );
					doByString = true;
				}

				if(doByString)
				{
					if(oldText != null && !oldText.equalsIgnoreCase(newText))
					{
		                  returnValue = true;
	      			}
				}
				else if( (oldVal == null && newVal != null) || (oldVal != null && newVal == null)){
					returnValue = true;
					
				} else if(oldVal != null && newVal != null && !oldVal.equals(newVal)) {
					returnValue = true;
				}
			} 
			else if( dataType.equalsIgnoreCase("DATE") || 
	                         dataType.equalsIgnoreCase("DATETIME") ||
	                         dataType.equalsIgnoreCase("TIMESTAMP")) 
			{

				// Non-lenient parsing rejects out-of-range parts such as month 13. DATE uses a
				// date-only pattern, and DATETIME and TIMESTAMP include the time.
				try 
				{
					DateFormat formatter;
					if (dataType.equalsIgnoreCase("DATE")) 
					{
						formatter = new SimpleDateFormat("MM/dd/yyyy");
					} 
					else 
					{
						formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
					}
					formatter.setLenient(false);
					Date oldDate = (Date) formatter.parseObject(oldText);
					Date newDate = (Date) formatter.parseObject(newText);

					// Compares the parsed instants, so different text spellings of the same moment
					// count as unchanged.
					if(!oldDate.equals(newDate))
					{
						returnValue = true;
					}

				}
				catch(Exception e)
		        {
		                // Reached when either text does not fit the pattern. In that case the raw
		                // texts are compared ignoring case.
		                EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade").log(Level.FINE, "cannot format date with  MM/dd/yyyy HH:mm:ss; so will compare by string value." );
		                if(oldText != null && !oldText.equalsIgnoreCase(newText))
						{
		                  returnValue = true;
		                }
		        }
			} 
			else if(dataType.equalsIgnoreCase("BOOLEAN"))
			{
   				  // Only "true" and "t" in any case, and "1", map to true. Anything else maps to
   				  // false, so "yes" against "no" counts as unchanged.
   				  boolean oldBoolean = setBooleanValue(oldText);
                  boolean newBoolean = setBooleanValue(newText);
                  Boolean oldVal = new Boolean (oldBoolean);
                  Boolean newVal = new Boolean (newBoolean); 

                  if(!oldVal.equals(newVal))
  					{
  						returnValue = true;
  					}
			} 
			else if(oldText != null && newText != null && (oldText.trim().length() != newText.trim().length()))
	        {
	            // For VARCHAR or unrecognised types, different trimmed lengths mean changed. For
	            // example, "ab" against "abc" returns true here.
	            returnValue = true;
	        } 
			else if(dataType.equalsIgnoreCase("VARCHAR")) {
				// The lengths are equal at this point. The untrimmed texts are compared ignoring
				// case, so "Abc" against "abc" is unchanged. Unrecognised types of equal length
				// stay false.
				if(oldText != null && newText != null && !oldText.equalsIgnoreCase(newText))
				{
	                  returnValue = true;
				}
			}     
		}			

		return returnValue;
	}

	private static boolean setBooleanValue(String text)
	{
		boolean retValue = false;

		// Null or empty text maps to false.
		if(text != null && text.length() > 0)
		{
			if(text.equalsIgnoreCase("true") || 
			   text.equalsIgnoreCase("t") ||   
			   text.equals("1")) 
			{
				retValue = true;
			}		
		} 

		return retValue;	
	}

	/**
	 * @param hasChanged the hasChanged to set
	 */
	public void setHasChanged(boolean hasChanged) {
		// Overrides any computed result. The value setters do not recompute the flag, so callers
		// that change a value must set this themselves.
		this.hasChanged = hasChanged;
	}

	

}
