/*
 * Decodes the five XML entities in one regular-expression pass and turns every other named or
 * numeric entity into one character that the caller chooses.
 */
package com.mitevan.epim.shared.util;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes the XML entities of a text and removes the other encoded characters.
 */
public class StripEntities {

	/**
	 * Group 1 is the entity body without the & and the ;, such as "#160" or "nbsp". The match is
	 * case sensitive, so "&AMP;" is not one of the five and gets the replacement.
	 */
	private static final Pattern ENTITY = Pattern.compile("&(#?[A-Za-z0-9]+);");
	private static final List<String> XML_NAMES = Arrays.asList("amp", "lt", "gt", "quot", "apos");

	/**
	 * Decodes the five XML entities (&amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos;) in value and
	 * replaces any other entity (&amp;name; or &amp;#nn;) by the given character; as &amp;amp; gives
	 * &amp;, a second pass decodes an entity that was encoded twice.
	 */
	public static String stripHTMLEntities(String value, char replacement) {
		if (value == null) {
			return null;
		}
		Matcher m = ENTITY.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int xml = XML_NAMES.indexOf(m.group(1));
			// The name's index picks the character at the same position. For example, "lt" has
			// index 1 and gives "<", so "a &lt; b&nbsp;" with '?' gives "a < b?".
			String rep = xml < 0 ? String.valueOf(replacement) : "&<>\"'".substring(xml, xml + 1);
			// Quoted so that a replacement such as $ or \ is written literally instead of being
			// read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(rep));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
