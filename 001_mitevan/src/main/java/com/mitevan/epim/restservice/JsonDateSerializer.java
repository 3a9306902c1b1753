/*
 * Formats LocalDateTime fields of the DTOs as text, using a pattern read from the environment
 * configuration. The package-private formatter method is the single source of the pattern for both
 * this class and JsonDateDeserializer.
 */
package com.mitevan.epim.restservice;

import com.mitevan.epim.shared.util.EnvironmentManager;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Writes a DTO timestamp as text in the external timestamp format (config key
 * epim.external.timestamp.format), the form JsonDateDeserializer reads back.
 */
public class JsonDateSerializer extends JsonSerializer<LocalDateTime> {

	/**
	 * A new formatter is built on every call, so a changed configuration value applies to the next
	 * value written or read. With the key unset, the pattern is month/day/year with 24-hour time
	 * to the second.
	 */
	static DateTimeFormatter getFormatter() {
		return DateTimeFormatter.ofPattern(EnvironmentManager.getInstance()
				.getConfig("epim.external.timestamp.format", "MM/dd/yyyy HH:mm:ss"));
	}

	@Override
	public void serialize(LocalDateTime value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
		// Formatting throws DateTimeException if the configured pattern asks for a field that
		// LocalDateTime lacks, such as a time zone or offset.
		gen.writeString(getFormatter().format(value));
	}
}
