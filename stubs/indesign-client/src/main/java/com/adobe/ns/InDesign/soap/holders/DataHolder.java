/*
 * Stand-in for the Axis 1.4 WSDL2Java holder of the desktop-publishing server's SOAP API
 * (no WSDL can be had here): the out parameter that carries a script's result.
 */
package com.adobe.ns.InDesign.soap.holders;

public final class DataHolder implements javax.xml.rpc.holders.Holder {
    public com.adobe.ns.InDesign.soap.Data value;

    public DataHolder() {
    }

    public DataHolder(com.adobe.ns.InDesign.soap.Data value) {
        this.value = value;
    }
}
