/*
 * Formats moments as date and time text in configurable patterns, and collects one multi-language
 * field of an object into a JSON object keyed by language extension.
 */
package com.mitevan.epim.webapps.webcm.util;

import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomLangObj;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Helpers the web pages share: date and time text for display and file names, and the
 * per-language values of a multi-language field as JSON.
 */
public class WebAppHelperUtil {

	/**
	 * Writes the date (in the external date format, epim.external.date.format) and the time
	 * (HH:mm:ss) of the given moment into the two buffers.
	 */
	public static void getDateTimeString(StringBuffer dateBuf, StringBuffer timeBuf, long millis, Bsession bs) {
		Date date = new Date(millis);
		// The pattern comes from configuration, MM/dd/yyyy when unset; both parts use the JVM
		// default time zone.
		String dateFormat = EnvironmentManager.getInstance().getConfig("epim.external.date.format", "MM/dd/yyyy");
		// Appends rather than replaces, so callers pass empty buffers to get only this moment.
		dateBuf.append(new SimpleDateFormat(dateFormat).format(date));
		timeBuf.append(new SimpleDateFormat("HH:mm:ss").format(date));
	}

	/**
	 * Formats the given moment with the given pattern in the given time zone (the default zone
	 * when null).
	 */
	public static String getDateTimeString(long millis, String dateTimeFormat, TimeZone timeZone, Bsession bs) {
		// A new formatter is made on each call, as SimpleDateFormat keeps mutable state.
		SimpleDateFormat format = new SimpleDateFormat(dateTimeFormat);
		if (timeZone != null) {
			format.setTimeZone(timeZone);
		}
		return format.format(new Date(millis));
	}

	/**
	 * Returns the values of one multi-language field ("name", "title" or "description") of the
	 * object in each of the given languages, as a JSON object keyed by language extension. Null
	 * when there is no object or no language.
	 */
	public static String convertMultiLangObj2JSON(ArrayList<CustomLangObj> langList, BaseValueObject obj, String fieldName) {
		// An empty language list yields null, not an empty JSON object.
		if (obj == null || langList == null || langList.size() == 0) {
			return null;
		}
		JSONObject json = new JSONObject();
		for (CustomLangObj lang : langList) {
			if (lang == null || lang.getLanguage() == null) {
				continue;
			}
			String ext = lang.getLanguage().getExtension();
			String value;
			if ("name".equalsIgnoreCase(fieldName)) {
				value = obj.getNameByLanguage(ext);
			} else if ("title".equalsIgnoreCase(fieldName)) {
				value = obj.getTitleByLanguage(ext);
			} else {
				value = obj.getDescriptionByLanguage(ext);
			}
			// Example: languages en and fr where only the English name is set give
			// {"en":"Shoe","fr":""}; a repeated extension keeps the last value.
			json.put(ext, (value == null) ? "" : value);
		}
		return json.toString();
	}
}
