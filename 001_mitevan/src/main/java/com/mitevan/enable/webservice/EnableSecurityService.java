/*
 * Client entry point for the security web service: it extends the JAX-WS Service class and hands
 * out typed IEnableSecurityService proxies. The no-argument constructor uses a WSDL URL parsed
 * once at class load, and the other constructors take a caller's location. Each port getter looks
 * up the single basic-HTTP port by its qualified name.
 */
package com.mitevan.enable.webservice;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "EnableSecurityService", 
                  wsdlLocation = "http://enable-host.example/Enable55/EnableSecurityService.svc?wsdl",
                  targetNamespace = "http://www.mitevan.com/enable/services") 
public class EnableSecurityService extends Service {

    /**
     * Stays null when the built-in WSDL address fails to parse; the failure is only printed to
     * standard error.
     */
    public final static URL WSDL_LOCATION;

    public final static QName SERVICE = new QName("http://www.mitevan.com/enable/services", "EnableSecurityService");
    /**
     * The local part must match the port name in the WSDL, or getPort cannot find the endpoint.
     */
    public final static QName BasicHttpBindingIEnableSecurityService = new QName("http://www.mitevan.com/enable/services", "BasicHttpBinding_IEnableSecurityService");
    static {
        URL url = null;
        try {
            url = new URL("http://enable-host.example/Enable55/EnableSecurityService.svc?wsdl");
        } catch (MalformedURLException e) {
            System.err.println("Can not initialize the default wsdl from http://enable-host.example/Enable55/EnableSecurityService.svc?wsdl");
        }
        // The assignment sits after the try so that the final field is set exactly once, on
        // success or failure.
        WSDL_LOCATION = url;
    }

    public EnableSecurityService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public EnableSecurityService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Uses the class-load WSDL_LOCATION, so the null case above carries over here.
     */
    public EnableSecurityService() {
        super(WSDL_LOCATION, SERVICE);
    }
    

    /**
     *
     * @return
     *     returns IEnableSecurityService
     */
    @WebEndpoint(name = "BasicHttpBinding_IEnableSecurityService")
    public IEnableSecurityService getBasicHttpBindingIEnableSecurityService() {
        return super.getPort(BasicHttpBindingIEnableSecurityService, IEnableSecurityService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns IEnableSecurityService
     */
    @WebEndpoint(name = "BasicHttpBinding_IEnableSecurityService")
    public IEnableSecurityService getBasicHttpBindingIEnableSecurityService(WebServiceFeature... features) {
        // Features not passed in keep their default values on the returned proxy.
        return super.getPort(BasicHttpBindingIEnableSecurityService, IEnableSecurityService.class, features);
    }

}
