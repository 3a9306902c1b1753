/*
 * Describes a job record for the REST layer: ids for the job, type, status, repository and user,
 * two scheduling times, a publish name and server, several Long indicators, a retry counter,
 * free-form jobData text and a batch indicator. Extending Spring HATEOAS ResourceSupport lets an
 * instance carry hypermedia links beside these fields. Only the two LocalDateTime fields are read
 * and written in JSON through JsonDateDeserializer and JsonDateSerializer; the rest use Jackson's
 * defaults. Every field starts null and every setter stores its argument unchanged.
 */
package com.mitevan.epim.restservice.model;

import com.mitevan.epim.restservice.JsonDateDeserializer;
import com.mitevan.epim.restservice.JsonDateSerializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.hateoas.ResourceSupport;

public class JobDTO extends ResourceSupport {
	private Long jobId;
	private Long jobType;
	private Long status;
	private Long repositoryId;
	/**
	 * The serializer and deserializer are attached per field, so another LocalDateTime added to
	 * this class needs the same pair to get the same JSON form.
	 */
	@JsonDeserialize(using = JsonDateDeserializer.class)
	@JsonSerialize(using = JsonDateSerializer.class)
	private LocalDateTime nextExecutionTime;
	/**
	 * Uses the same pair as nextExecutionTime, so both times share one JSON form.
	 */
	@JsonDeserialize(using = JsonDateDeserializer.class)
	@JsonSerialize(using = JsonDateSerializer.class)
	private LocalDateTime startTime;
	private Long userId;
	private String publishName;
	private String server;
	/**
	 * These indicators are Long codes, not booleans, and nothing here limits their values.
	 */
	private Long abortInd;
	private Long autoExecuteInd;
	private Long transmitFileInd;
	/**
	 * Null until set, and nothing in this class increments it.
	 */
	private Long errorRetryCounter;
	private String jobData;
	private Long batchInd;

	/**
	 * Reflection also walks superclass fields, so ResourceSupport's links appear in this output
	 * beside the job fields.
	 */
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	public LocalDateTime getNextExecutionTime() {
		return nextExecutionTime;
	}

	public void setNextExecutionTime(LocalDateTime nextExecutionTime) {
		this.nextExecutionTime = nextExecutionTime;
	}

	public LocalDateTime getStartTime() {
		return startTime;
	}

	public void setStartTime(LocalDateTime startTime) {
		this.startTime = startTime;
	}

	public Long getAbortInd() {
		return abortInd;
	}

	public void setAbortInd(Long abortInd) {
		this.abortInd = abortInd;
	}

	public Long getAutoExecuteInd() {
		return autoExecuteInd;
	}

	public void setAutoExecuteInd(Long autoExecuteInd) {
		this.autoExecuteInd = autoExecuteInd;
	}

	public Long getTransmitFileInd() {
		return transmitFileInd;
	}

	public void setTransmitFileInd(Long transmitFileInd) {
		this.transmitFileInd = transmitFileInd;
	}

	public Long getErrorRetryCounter() {
		return errorRetryCounter;
	}

	public void setErrorRetryCounter(Long errorRetryCounter) {
		this.errorRetryCounter = errorRetryCounter;
	}

	public String getJobData() {
		return jobData;
	}

	public void setJobData(String jobData) {
		this.jobData = jobData;
	}

	public Long getBatchInd() {
		return batchInd;
	}

	public void setBatchInd(Long batchInd) {
		this.batchInd = batchInd;
	}

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public Long getJobType() {
		return jobType;
	}

	/**
	 * From here on each setter takes a parameter named value and assigns it directly with no
	 * conversion.
	 */
	public void setJobType(Long value) {
		this.jobType = value;
	}

	public Long getStatus() {
		return status;
	}

	public void setStatus(Long value) {
		this.status = value;
	}

	public Long getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(Long value) {
		this.repositoryId = value;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long value) {
		this.userId = value;
	}

	public String getPublishName() {
		return publishName;
	}

	public void setPublishName(String value) {
		this.publishName = value;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String value) {
		this.server = value;
	}

}
