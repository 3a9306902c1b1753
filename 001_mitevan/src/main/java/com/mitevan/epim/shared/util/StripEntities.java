package com.mitevan.epim.shared.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Removes encoded characters (HTML/XML entities) from text.
 */
public class StripEntities {

	private static final Pattern ENTITY = Pattern.compile("&(#?[A-Za-z0-9]+);");

	/**
	 * Replaces each entity (&amp;name; or &amp;#nn;) in value by the given character, except that
	 * &amp;amp; is decoded to &amp;, so a second pass removes an entity that was encoded twice.
	 */
	public static String stripHTMLEntities(String value, char replacement) {
		if (value == null) {
			return null;
		}
		Matcher m = ENTITY.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String rep = m.group(1).equals("amp") ? "&" : String.valueOf(replacement);
			m.appendReplacement(sb, Matcher.quoteReplacement(rep));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
