/*
 * Pairs a label with a Long value.
 */
package com.mitevan.epim.restservice.model;

public class LabelValueSimpleDTO extends BaseDTO {

	private String label;
	private Long value;

	public LabelValueSimpleDTO() {}

	public LabelValueSimpleDTO(String label, Long value) {
		this.label = label;
		this.value = value;
	}

	/**
	 * Gives the same result as the other two-argument constructor with the arguments swapped. The
	 * compiler picks a constructor by argument types, so a call passing two null literals matches
	 * both and does not compile.
	 */
	public LabelValueSimpleDTO(Long value, String label) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public Long getValue() {
		return value;
	}
	public void setValue(Long value) {
		this.value = value;
	}
}
