/*
 * Stand-in for the Axis 1.4 WSDL2Java service locator of the desktop-publishing server's SOAP API
 * (no WSDL can be had here).
 */
package localhost.Service_wsdl;

public class ServiceLocator extends org.apache.axis.client.Service implements localhost.Service_wsdl.Service {

    public ServiceLocator() {
    }

    public ServiceLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    public localhost.Service_wsdl.ServicePortType getService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            return new localhost.Service_wsdl.ServiceStub(portAddress, this);
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }
}
