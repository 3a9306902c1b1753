/*
 * Pairs two counters, items not yet done and items started, which are set together at construction
 * and can be changed later through the setters.
 */
package com.mitevan.epim.shared.model.extensions;

public class BatchCount {

	private int numNotDone = 0;
	private int numStarted = 0;

	public BatchCount(int notDone, int started) {
		numNotDone = notDone;
		numStarted = started;
	}

	public void setNumNotDone(int value) {
		numNotDone = value;
	}

	public int getNumNotDone() {
		return numNotDone;
	}

	public int getNumStarted() {
		return numStarted;
	}
	public void setNumStarted(int value) {
		numStarted = value;
	}

}
