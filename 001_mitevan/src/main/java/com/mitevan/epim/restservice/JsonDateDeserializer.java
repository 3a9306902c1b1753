/*
 * Parses a JSON string into a LocalDateTime with the formatter that JsonDateSerializer also uses,
 * so a change of the configured pattern affects reading and writing alike. Surrounding spaces are
 * trimmed before parsing.
 */
package com.mitevan.epim.restservice;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;

/**
 * Reads a DTO timestamp written by JsonDateSerializer. An empty string gives null.
 */
public class JsonDateDeserializer extends JsonDeserializer<LocalDateTime> {

	@Override
	public LocalDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		// A JSON null yields null here, as do object or array tokens, so these take the early null
		// return together with blank text.
		String text = p.getValueAsString();
		if (text == null || text.trim().isEmpty())
			return null;
		try {
			return LocalDateTime.parse(text.trim(), JsonDateSerializer.getFormatter());
		} catch (DateTimeParseException e) {
			// Text that does not fit the pattern goes to Jackson's problem handlers. With none
			// registered this throws InvalidFormatException, so a bad timestamp fails the whole
			// body instead of becoming null.
			return (LocalDateTime) ctxt.handleWeirdStringValue(LocalDateTime.class, text, e.getMessage());
		}
	}
}
