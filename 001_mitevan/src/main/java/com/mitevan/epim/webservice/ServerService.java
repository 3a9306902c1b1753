/*
 * Declares the JAX-RPC service that returns the server's address and a Server proxy.
 */
package com.mitevan.epim.webservice;

public interface ServerService extends javax.xml.rpc.Service {
    public java.lang.String getserverAddress();

    public Server getserver() throws javax.xml.rpc.ServiceException;

    public Server getserver(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
