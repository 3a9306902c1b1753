/*
 * Stand-in for the Axis 1.4 WSDL2Java service interface of the desktop-publishing server's SOAP API
 * (no WSDL can be had here).
 */
package localhost.Service_wsdl;

public interface Service extends javax.xml.rpc.Service {
    public localhost.Service_wsdl.ServicePortType getService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
