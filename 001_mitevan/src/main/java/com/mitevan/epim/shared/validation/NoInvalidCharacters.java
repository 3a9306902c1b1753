/*
 * Fails a value that holds any character listed in the invalidCharacters property, while a null or
 * empty value passes. The list is first decoded: each "0x" plus two hex digits becomes that
 * character code, all other characters are taken literally, and spaces are dropped. A missing,
 * blank or fully dropped list fails with a setup message. The error names each offending character
 * once, with its hex code, in HashSet order.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.util.EnvironmentManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NoInvalidCharacters extends BaseCustomValidationAction 
{
	private static final String INVALID_CHARACTERS = "invalidCharacters" ;
	private static final EnvironmentManager appEnvMgr = EnvironmentManager.getInstance();

	private static Log log = LogFactory.getLog( NoInvalidCharacters.class ) ;

	private static boolean debugEnabled =  appEnvMgr.getConfig("debug", "false").equalsIgnoreCase("true") ? true : false;

	public  Collection<String> getPropertyKeyList() throws Exception 
	{
		ArrayList<String> propertyList = new ArrayList<String>();

		// Working property set:
		propertyList.add( INVALID_CHARACTERS      ) ;
		return propertyList ;
	}

	public boolean validate(String attrName, String attrValue, ItemObject itemData, HashMap<String,String> propertyHash, StringBuffer errMsg) throws Exception 
	{
		if ( debugEnabled )
			log.info( "NoInvalidCharacters.validate(" + attrName + "=" + attrValue + " propertyHash=" + propertyHash ) ;

		long systemTime = System.currentTimeMillis();
		long elapsedTime = 0 ;
		boolean valid = true ;

		if ( attrValue == null || attrValue.length() == 0 )
			return true ; // Can't validate the absence of data, so pass it

		String invalidCharacters = propertyHash.get( INVALID_CHARACTERS ) ;

		// A blank rule fails even though an empty value passed above.
		if ( invalidCharacters == null || invalidCharacters.trim().length() == 0 )
		{
			errMsg.append( "No invalid characters defined for rule." ) ;
			return false ;
		}
		if ( debugEnabled )
			log.info( "NoInvalidCharacters.validate: invalidCharacters=" + invalidCharacters ) ;

		// Extract out any escaped hex characters into their ASCII equivalent:
		{
			char c ;
			StringBuffer buf = new StringBuffer() ;
			int index = 0 ;

			c = ' ' ;
			while ( index < invalidCharacters.length() )
			{
				if ( debugEnabled ) 
					log.info( "NoInvalidCharacters.validate: checking character(" + index + ")=" + invalidCharacters.charAt( index ) ) ;

				// For example, "0x3C&" decodes to '<' followed by '&'.
				if ( invalidCharacters.startsWith( "0x", index ) )
				{
					if ( debugEnabled )
						log.info( "NoInvalidCharacters.validate: encoded character - extracting..." ) ;

					index += "0x".length() ;
					// After skipping "0x", two more characters are needed, so "0x4" at the end is
					// rejected as malformed.
					if ( index + 2 > invalidCharacters.length() )
					{ // Error: malformed string
						errMsg.append( "Validation property: " + INVALID_CHARACTERS + "=" + invalidCharacters + " has invalid hex encoding." ) ;
						return false ;
					}
					String codeString = invalidCharacters.substring( index, index+2 ) ;
					if ( debugEnabled )
						log.info( "NoInvalidCharacters.validate: codeString=" + codeString ) ;

					int code = -1  ;
					try
					{
						// On a parse failure such as "0xZZ", the message is appended but decoding
						// goes on: code stays -1, the pair becomes a space and is dropped, so the
						// rule may still return true.
						code = (Integer.parseInt( codeString, 16 )) ;
					}
					catch ( NumberFormatException e )
					{
						log.error( "NoInvalidCharacters.validate: Unable to parse: " + codeString ) ;
						errMsg.append( "Unable to parse: " + codeString + " in validation property: " + INVALID_CHARACTERS ) ;
					}

					if ( code >= 0 ) // Is valid
						c = (char)code ;
					else
						c = ' ' ;

					index += 2 ;
				}
				else
				{
					c = invalidCharacters.charAt( index++ )  ;
				}
				// A space stands for "no character", so neither a literal space nor a decoded 0x20
				// can ever be an invalid character.
				if ( c != ' ' )buf.append( c ) ;
			}
			invalidCharacters = buf.toString() ;
		}

		// Reached when every entry dropped out, for example a list of only "0x20".
		if ( invalidCharacters.length() == 0 )
		{
			errMsg.append( "Validation property: " + INVALID_CHARACTERS + " not set." ) ;
			return false ;
		}

		// The set reports a character once, even if the list names it twice.
		HashSet<Character> invalidCharactersSet = new HashSet<Character>() ;

		// See if any of the invalid characters show up in the attrValue:
		{
			char c ;
			int index ;

			for ( index = 0 ; index < invalidCharacters.length() ; index++ )
			{
				c = invalidCharacters.charAt( index ) ;
				if ( attrValue.indexOf( c ) >= 0 )
				{ // Value contains invalid character:
					invalidCharactersSet.add( new Character( c ) ) ;
				}
			}
		}
		if ( invalidCharactersSet.size() > 0 )
		{
			errMsg.append( "Value contains invalid characters: " ) ;
			Iterator<Character> inv = invalidCharactersSet.iterator() ;
			while ( inv.hasNext() )
			{
				Character c = inv.next() ;
				// The hex is lowercase and unpadded, so '<' prints as (0x3c) and a tab as (0x9).
				errMsg.append( "'" + c + "' (0x" + Integer.toHexString( c.charValue() ) + "); " ) ;
				valid = false ;
			}
		}

		if ( debugEnabled )
		{
			elapsedTime = System.currentTimeMillis() - systemTime ;
			log.info( "NoInvalidCharacters:" + attrName + " Total Elapsed Time: " + elapsedTime + "attrName=" + attrName + " attrValue=" + attrValue ) ;
		}
		return valid ;
	}

	public static void main( String args[] )
	{
	}
}
