/*
 * Checks how JobDTO's startTime passes through a plain Jackson ObjectMapper: it is written as
 * MM/dd/yyyy HH:mm:ss text and read back to the same LocalDateTime, an empty string reads as null,
 * and ISO text is rejected.
 */
package com.mitevan.epim.restservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mitevan.epim.restservice.model.JobDTO;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;

import org.junit.Test;

/**
 * DTO timestamps travel as text in the external timestamp format (epim.external.timestamp.format,
 * MM/dd/yyyy HH:mm:ss) and are read back from it.
 */
public class JsonDateSerializerTest {

	/**
	 * Mapper with no modules registered, so the text format can only come from JobDTO itself.
	 */
	private final ObjectMapper mapper = new ObjectMapper();

	@Test
	public void timestampIsWrittenAndReadInExternalFormat() throws Exception {
		JobDTO job = new JobDTO();
		job.setJobId(7L);
		job.setStartTime(LocalDateTime.of(2026, 3, 4, 5, 6, 7));

		String json = mapper.writeValueAsString(job);
		// 2026-03-04 05:06:07 must come out as 03/04/2026 05:06:07, with month first and every
		// field zero-padded.
		assertTrue(json, json.contains("\"startTime\":\"03/04/2026 05:06:07\""));

		JobDTO back = mapper.readValue(json, JobDTO.class);
		assertEquals(LocalDateTime.of(2026, 3, 4, 5, 6, 7), back.getStartTime());
	}

	@Test
	public void emptyTimestampReadsAsNull() throws Exception {
		JobDTO back = mapper.readValue("{\"jobId\":1,\"startTime\":\"\"}", JobDTO.class);
		assertNull(back.getStartTime());
	}

	@Test(expected = JsonMappingException.class)
	public void malformedTimestampIsRejected() throws Exception {
		// ISO text with a T separator does not fit the pattern and surfaces as
		// JsonMappingException.
		mapper.readValue("{\"jobId\":1,\"startTime\":\"2026-03-04T05:06:07\"}", JobDTO.class);
	}
}
