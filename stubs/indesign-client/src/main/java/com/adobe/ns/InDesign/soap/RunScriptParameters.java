/*
 * Stand-in for the Axis 1.4 WSDL2Java bean of the desktop-publishing server's SOAP API
 * (no WSDL can be had here): the parameters of its RunScript operation.
 */
package com.adobe.ns.InDesign.soap;

public class RunScriptParameters implements java.io.Serializable {
    private java.lang.String scriptText;

    private java.lang.String scriptLanguage;

    private java.lang.String scriptFile;

    private com.adobe.ns.InDesign.soap.IDSPScriptArg[] scriptArgs;

    public RunScriptParameters() {
    }

    public java.lang.String getScriptText() {
        return scriptText;
    }

    public void setScriptText(java.lang.String scriptText) {
        this.scriptText = scriptText;
    }

    public java.lang.String getScriptLanguage() {
        return scriptLanguage;
    }

    public void setScriptLanguage(java.lang.String scriptLanguage) {
        this.scriptLanguage = scriptLanguage;
    }

    public java.lang.String getScriptFile() {
        return scriptFile;
    }

    public void setScriptFile(java.lang.String scriptFile) {
        this.scriptFile = scriptFile;
    }

    public com.adobe.ns.InDesign.soap.IDSPScriptArg[] getScriptArgs() {
        return scriptArgs;
    }

    public void setScriptArgs(com.adobe.ns.InDesign.soap.IDSPScriptArg[] scriptArgs) {
        this.scriptArgs = scriptArgs;
    }
}
