/*
 * Carries a label with two numeric ids, plus an optional name, a repositoryId and a defaultInd
 * flag.
 */
package com.mitevan.epim.restservice.model;

public class LabelValueDTO extends BaseDTO {

	private String label;
	private String name;
	private Long id1;
	private Long id2;
	private Long repositoryId;
	/**
	 * This is a primitive boolean, so it reads false when never set and cannot express an unset
	 * state.
	 */
	private boolean defaultInd;

	public LabelValueDTO() {}

	/**
	 * Sets only label, id1 and id2; name and repositoryId stay null, and defaultInd stays false
	 * until their setters run.
	 */
	public LabelValueDTO(String label, Long id1, Long id2) {
		this.label = label;
		this.id1 = id1;
		this.id2 = id2;
	}

	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Long getId1() {
		return id1;
	}
	public void setId1(Long id1) {
		this.id1 = id1;
	}
	public Long getId2() {
		return id2;
	}
	public void setId2(Long id2) {
		this.id2 = id2;
	}
	public Long getRepositoryId() {
		return repositoryId;
	}
	public void setRepositoryId(Long repositoryId) {
		this.repositoryId = repositoryId;
	}
	public boolean isDefaultInd() {
		return defaultInd;
	}
	public void setDefaultInd(boolean defaultInd) {
		this.defaultInd = defaultInd;
	}
}
