package com.mitevan.epim.shared.util;

import java.util.regex.PatternSyntaxException;

/**
 * This class is responsible for substituting invalid xml characters with
 * meaningful &someAlias; strings
 * 
 * 
 */
public class XMLUtils {
	private static final String CRLF = System.getProperty("line.separator");

	private XMLUtils() {
		super();
	}

	/**
	 * Escapes &, <, >, ' and " for XML text and attributes. An & that already starts &lt;, &gt;,
	 * &amp;, &apos;, &quot; or &#x is kept so escaped input is not escaped twice. Example: "a&b<c"
	 * gives "a&amp;b&lt;c", and "&lt;" stays as is. A decimal "&#60;" becomes "&amp;#60;". Null
	 * returns null.
	 */
	public static String parseString(Object dataObj) {

		if (dataObj == null)
			return null;

		int index = 0;
		StringBuffer escString = new StringBuffer();
		
		
		String data=dataObj.toString();

		for (index = 0; index < data.length(); index++) {
			char chr = data.charAt(index);

			if (chr == '&') {
				boolean bAddChar = false;
				// The length checks keep substring in bounds. An & too close to the end to form a
				// full entity is escaped.
				if (data.length() >= (index + 4)) {
					String token = data.substring(index, index + 4);

					if (token.equals("&lt;") 
							|| token.equals("&gt;") 
							|| token.startsWith("&#x")
							) {
						//Skip processing if already a reserved character metatag
						bAddChar = true;
					} else if (data.length() >= (index + 5)) {
						token = data.substring(index, index + 5);

						if (token.equals("&amp;")) {
							bAddChar = true;
						} else if (data.length() >= (index + 6)) {
							token = data.substring(index, index + 6);

							if (token.equals("&apos;")
									|| token.equals("&quot;")) {
								bAddChar = true;
							}
						}
					}
				}

				if (bAddChar) {
					escString.append(chr);
				} else {
					escString.append("&amp;");
				}
			} else if (chr == '<') {
				escString.append("&lt;");
			} else if (chr == '>') {
				escString.append("&gt;");
			} else if (chr == '\'') {
				escString.append("&apos;");
			} else if (chr == '"') {
				escString.append("&quot;");
			} else {
				escString.append(chr);
			}
		}

		return escString.toString();
	}

	/**
	 * Ampersands go first so the & in the entities added later is not escaped again. Single quotes
	 * are left as they are. Null input returns "".
	 */
	public static String parseString2(Object data) {
		String s = "";
		try {
			if (data != null) {
				s = escapeAmpersand(data.toString());
				s = s.replaceAll("<", "&lt;");
				s = s.replaceAll(">", "&gt;");
				s = s.replaceAll("\"", "&quot;");
			}
		} catch (PatternSyntaxException pse) {

		} catch (NullPointerException npe) {

		}

		return s;
	}

	/**
	 * Keeps only &lt;, &gt;, &apos; and &quot;. "&amp;" itself becomes "&amp;amp;".
	 */
	private static String escapeAmpersand(String data) {
		String escString = "";
		boolean bAddChar = true;

		for (int index = 0; index < data.length(); index++) {
			bAddChar = true;
			char chr = data.charAt(index);
			Character c = new Character(chr);

			if (c.toString().equals("&")) {
				bAddChar = false;
				if (data.length() >= (index + 4)) {
					String token = data.substring(index, index + 4);

					if (token.equals("&lt;") 
						|| token.equals("&gt;") 						
						) {
						bAddChar = true;
					} else if (data.length() >= (index + 6)) {
						token = data.substring(index, index + 6);

						if (token.equals("&apos;") || token.equals("&quot;")) {
							bAddChar = true;
						}
					}
				}
			}

			if (bAddChar) {
				escString += c.toString();
			} else {
				escString += "&amp;";
			}
		}

		return escString;
	}

	
	
	/**
	 * Will delete encoded xml element characters '&lt;', '&gt;', etc.
	 * 
	 * @param value
	 * @return a String
	 */	
	public static String substituteXmlSpecialChars(String value) {
		
		if (value == null) return null;

		// Any value containing "&amp;" (which includes "&amp;amp;") gets two stripHTMLEntities
		// passes; others get one.
		if (value.indexOf("&amp;amp;") != -1) {//'&amp;amp;' contains '&amp;'.
			String tempStr = StripEntities.stripHTMLEntities(value, ' ');

			return StripEntities.stripHTMLEntities(tempStr, ' ');
		}

		if (value.indexOf("&amp;") != -1) {
			String tempStr = StripEntities.stripHTMLEntities(value, ' ');

			return StripEntities.stripHTMLEntities(tempStr, ' ');
		}

		return StripEntities.stripHTMLEntities(value, ' ');
	}
	
	public static String substituteXmlSpecialCharsAndLineBreaks( String value ) {
		
		String returnValue = value;
		
		if ( returnValue != null ) {
			returnValue = returnValue.replaceAll( "&lt;", "<" );
			returnValue = returnValue.replaceAll( "&gt;", ">" );
			// &amp; is decoded after &lt; and &gt;, so "&amp;lt;" ends as "&lt;", not "<". &quot;
			// and &apos; come after it, so "&amp;quot;" ends as a bare quote.
			returnValue = returnValue.replaceAll( "&amp;", "&" );
			returnValue = returnValue.replaceAll( "&quot;", "\"" );
			returnValue = returnValue.replaceAll( "&apos;", "'" );
			// "\r\n" must be replaced before "\n" so a CRLF yields one <BR/>, not two.
			returnValue = returnValue.replaceAll( "\r\n", "<BR/>" );
			returnValue = returnValue.replaceAll( "\n", "<BR/>" );

		}

		return returnValue;
		
	}
	
    public static String convertEscapedString( String str ) {
    	
		String returnStr = str;

		if ( returnStr != null ) {
			// Each regex matches a backslash followed by the character. Example: \" becomes
			// &quot;, while a bare quote is left alone.
			returnStr = returnStr.replaceAll( "\\\\\'", "&apos;" );
			returnStr = returnStr.replaceAll( "\\\\\"", "&quot;" );
			returnStr = returnStr.replaceAll( "\\\\>", "&gt;" );
			returnStr = returnStr.replaceAll( "\\\\<", "&lt;" );

			returnStr = returnStr.replaceAll( "\\\\&", "&amp;" );
		}

		return returnStr;
	}
	
	/**
	 * Keeps only letters and digits: "a-b c" gives "abc". Null gives "".
	 */
	public static String formatElementString( String element ) {
		StringBuffer sb = new StringBuffer();
		if ( element != null ) {
			for ( int i = 0; i < element.length(); i++ ) {
				char c = element.charAt( i );
				if ( Character.isLetterOrDigit( c ) ) {
					sb.append( c );
				}
			}
		}
		return new String( sb );
	}

	/**
	 * Error strings are inserted without escaping.
	 */
	public static String composeValidationErrorXML( String[] errors ) {
		String s = "<ValidationErrors>";
		if ( errors != null ) {
			int len = errors.length;
			for ( int i = 0; i < len; i++ ) {
				s += "<Error>" + errors[ i ] + "</Error>";
			}
		}
		s += "</ValidationErrors>";
		return s;
	}

	


	/**
	 * Format a simple element with no attrributes
	 * 
	 * @param element
	 * @param data
	 * @return
	 */
	public static String formatElement( String element, Object data ) {
		// Only data is escaped, not the element name. Null data appends the text "null": ("x",
		// null) gives "<x>null</x>" plus the line separator.
		String s = "";

		s += "<" + element + ">";
		s += parseString( data );
		s += "</" + element + ">";
		s += CRLF;

		return s;
	}

	/**
	 * Format an element with 1 attrributes
	 * 
	 * @param element
	 * @param data
	 * @param attr1Name
	 * @param attr1Value
	 * @return
	 */
	public static String formatElement( String element, Object data, String attr1Name, Object attr1Value ) {
		String s = "";
		s += "<" + element;

		// An attribute is left out entirely when its value is null or has an empty string form.
		if ( attr1Value != null && attr1Value.toString().length() > 0 ) {
			s += " " + attr1Name + "=\"" + parseString( attr1Value ) + "\"";
		}
		s += ">";

		s += parseString( data );
		s += "</" + element + ">";
		s += CRLF;

		return s;
	}

	/**
	 * Format an element with 2 attributes
	 * 
	 * @param element
	 * @param data
	 * @param attr1Name
	 * @param attr1Value
	 * @param attr2Name
	 * @param attr2Value
	 * @return String
	 */
	public static String formatElement( String element, Object data, String attr1Name, Object attr1Value, String attr2Name, Object attr2Value ) {
		String s = "";
		s += "<" + element;

		if ( attr1Value != null && attr1Value.toString().length() > 0 ) {
			s += " " + attr1Name + "=\"" + parseString( attr1Value ) + "\"";
		}

		if ( attr2Value != null && attr2Value.toString().length() > 0 ) {
			s += " " + attr2Name + "=\"" + parseString( attr2Value ) + "\"";
		}

		s += ">";

		s += parseString( data );
		s += "</" + element + ">";
		s += CRLF;

		return s;
	}

	/**
	 * Format an element with 3 attributes
	 * 
	 * @param element
	 * @param data
	 * @param attr1Name
	 * @param attr1Value
	 * @param attr2Name
	 * @param attr2Value
	 * @param attr3Name
	 * @param attr3Value
	 * @return
	 */
	public static String formatElement( String element, Object data, String attr1Name, Object attr1Value, String attr2Name, Object attr2Value, String attr3Name, Object attr3Value ) {
		String s = "";
		s += "<" + element;

		if ( attr1Value != null && attr1Value.toString().length() > 0 ) {
			s += " " + attr1Name + "=\"" + parseString( attr1Value ) + "\"";
		}

		if ( attr2Value != null && attr2Value.toString().length() > 0 ) {
			s += " " + attr2Name + "=\"" + parseString( attr2Value ) + "\"";
		}

		if ( attr3Value != null && attr3Value.toString().length() > 0 ) {
			s += " " + attr3Name + "=\"" + parseString( attr3Value ) + "\"";
		}

		s += ">";

		s += parseString( data );
		s += "</" + element + ">";
		s += CRLF;

		return s;
	}

	public static void main( String[] args ) {
		String test = args.toString();
		String temp = XMLUtils.parseString( test );
		System.out.println( " output == " + temp.toString() );
	}
	
    /**
     * Blank input returns null. Any character other than a letter, digit, _ or - becomes _, and a
     * result not starting with a letter gets the prefix F_. Example: "1 a" gives "F_1_a".
     */
    public static String getValidTagName( String inStr ) {
    	String retStr = ""; 
     	
    	if (org.apache.commons.lang.StringUtils.isBlank(inStr) ) {
    		return null;
    	}

    	int length = inStr.length();
    	
    	for ( int i = 0; i < length; i++ ) {
    		//Only letters, digits, _ and -
    		char chr = inStr.charAt( i );
    		
    		if ((Character.isLetterOrDigit(chr)) || (chr == '_') || (chr == '-'))
    			retStr+=chr;
    		else retStr+="_";
    	} 

    	//first char must be a letter
    	if (! Character.isLetter(retStr.charAt(0)))
    		retStr = "F_"+retStr;
    	
    	return retStr;
    }
    
    public static String patchAllLanguages( String value ) {

        String returnValue = value;

        // Strings whose trimmed length is 0 or 1 are returned unwrapped. Wrapping uses the
        // untrimmed value.
        if ( returnValue != null && returnValue.trim().length() > 1 ) {
            // Wrap the XML in <Doc></Doc> if it doesn't start with <Doc>;
            // this patch is used for working with multi-language XML.
            //
            if ( ! value.startsWith( "<Doc>" ) ) {
                returnValue = "<Doc>" + value + "</Doc>";
            }
        }

        return returnValue;

    }  

}
