/*
 * Plain holder for one publication plan's settings, filled and read through getters and setters
 * that validate nothing.
 */
package com.mitevan.epim.shared.model.extensions;

/**
 * A publication plan of a publication context: its name, script file and whether it is the default.
 */
public class PubPlanObject {
	private String name;
	private String script;
	/**
	 * Kept as a Long rather than a boolean, so it is null until set and any number may be stored.
	 */
	private Long defaultInd;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public Long getDefaultInd() {
		return defaultInd;
	}

	public void setDefaultInd(Long defaultInd) {
		this.defaultInd = defaultInd;
	}
}
