/*
 * Tracks an abort flag, a batch-started flag and a string of extra XML data. A new instance starts
 * with both flags false and the data as an empty string rather than null.
 */
package com.mitevan.epim.shared.model.extensions;

public class SyncInStatusObject {

    private boolean abortFlag;
    private boolean batchStarted;
    private String additionalXmlData;

    public SyncInStatusObject() {
        this.abortFlag = false;
        this.batchStarted = false;
        this.additionalXmlData = "";
    }


    public void setAbortFlag(boolean value) {
        this.abortFlag = value;
    }

    public boolean getAbortFlag() {
        return abortFlag;
    }

    /**
     * The setter is spelled setbatchStarted with a lowercase b, while its getter is
     * getBatchStarted.
     */
    public void setbatchStarted(boolean value) {
        this.batchStarted = value;
    }

    public boolean getBatchStarted() {
        return batchStarted;
    }

    public void setAdditionalXmlData(String value) {
        this.additionalXmlData = value;
    }

    public String getAdditionalXmlData() {
        return additionalXmlData;
    }


}
