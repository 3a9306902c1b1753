/*
 * Stand-in for the Axis 1.4 WSDL2Java bean of the desktop-publishing server's SOAP API
 * (no WSDL can be had here): the result a script returns.
 */
package com.adobe.ns.InDesign.soap;

public class Data implements java.io.Serializable {
    private java.lang.Object data;

    public Data() {
    }

    public java.lang.Object getData() {
        return data;
    }

    public void setData(java.lang.Object data) {
        this.data = data;
    }
}
