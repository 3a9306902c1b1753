/*
 * Stand-in for the Axis 1.4 WSDL2Java bean of the desktop-publishing server's SOAP API
 * (no WSDL can be had here): one named argument passed to a script.
 */
package com.adobe.ns.InDesign.soap;

public class IDSPScriptArg implements java.io.Serializable {
    private java.lang.String name;

    private java.lang.String value;

    public IDSPScriptArg() {
    }

    public IDSPScriptArg(java.lang.String name, java.lang.String value) {
        this.name = name;
        this.value = value;
    }

    public java.lang.String getName() {
        return name;
    }

    public void setName(java.lang.String name) {
        this.name = name;
    }

    public java.lang.String getValue() {
        return value;
    }

    public void setValue(java.lang.String value) {
        this.value = value;
    }
}
