/*
 * Supplies Server proxies as an Axis client service for a single port named server. It holds an
 * endpoint address string and a WSDD service name. Each getserver or getPort call builds a fresh
 * ServerSoapBindingStub from the current address and sets its port name, so setting a new address
 * affects only stubs created afterwards. Endpoint changes are accepted only for the server port
 * name, and any other name fails with a ServiceException.
 */
package com.mitevan.epim.webservice;

public class ServerServiceLocator extends org.apache.axis.client.Service implements ServerService {

    public ServerServiceLocator() {
    }


    public ServerServiceLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    public ServerServiceLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for server
    private java.lang.String server_address = "http://server.example:8080/webcm/services/server";

    public java.lang.String getserverAddress() {
        return server_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String serverWSDDServiceName = "server";

    public java.lang.String getserverWSDDServiceName() {
        return serverWSDDServiceName;
    }

    public void setserverWSDDServiceName(java.lang.String name) {
        serverWSDDServiceName = name;
    }

    public Server getserver() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            // A malformed address surfaces as a ServiceException wrapping the
            // MalformedURLException.
            endpoint = new java.net.URL(server_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getserver(endpoint);
    }

    public Server getserver(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            // If building the stub raises an AxisFault, this method returns null instead of
            // throwing, so callers must check for null.
            ServerSoapBindingStub _stub = new ServerSoapBindingStub(portAddress, this);
            _stub.setPortName(getserverWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    /**
     * Changes only the stored string; stubs already created keep the URL they were built with.
     */
    public void setserverEndpointAddress(java.lang.String address) {
        server_address = address;
    }


    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // Accepts Server or any subtype of it; any other interface falls through to the
            // ServiceException below, and errors during stub creation are wrapped.
            if (Server.class.isAssignableFrom(serviceEndpointInterface)) {
                ServerSoapBindingStub _stub = new ServerSoapBindingStub(new java.net.URL(server_address), this);
                _stub.setPortName(getserverWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            throw new javax.xml.rpc.ServiceException(t);
        }
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        // The local part server goes straight to getserver, whatever interface was passed.
        if ("server".equals(inputPortName)) {
            return getserver();
        }
        else  {
            // For any other name, a stub is built by interface and then renamed to the given
            // QName.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("Server", "ServerService");
    }

    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        // The port set is built on the first call and then reused, holding only the server QName.
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("Server", "server"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {

// Only the name server is recognized; any other name throws.
if ("server".equals(portName)) {
   setserverEndpointAddress(address);
}
 else { // Unknown Port Name
            throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        // Only the local part of the QName is used, so its namespace is ignored.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
