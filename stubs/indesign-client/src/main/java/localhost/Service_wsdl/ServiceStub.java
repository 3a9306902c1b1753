/*
 * Stand-in for the Axis 1.4 WSDL2Java client stub of the desktop-publishing server's SOAP API
 * (no WSDL can be had here): sends RunScript to the given address and reads back its
 * errorNumber, errorString and scriptResult.
 */
package localhost.Service_wsdl;

/**
 * Each runScript builds a new Call through createCall, which adds the endpoint and the three bean
 * mappings. It then describes RunScript as one in and three out parameters and fills the holders
 * from the call's output map.
 */
public class ServiceStub extends org.apache.axis.client.Stub implements localhost.Service_wsdl.ServicePortType {
    static final java.lang.String NS = "http://ns.adobe.com/InDesign/soap/";

    public ServiceStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        if (service == null) {
            super.service = new org.apache.axis.client.Service();
        } else {
            super.service = service;
        }
        super.cachedEndpoint = endpointURL;
    }

    private org.apache.axis.client.Call createCall() throws java.rmi.RemoteException {
        try {
            // Unlike the createCall of Axis 1.4 WSDL2Java stubs, this one does not copy the stub's
            // username, password, timeout, maintain-session flag, port name or set properties into
            // the Call, so setting them on this stub does not reach the request.
            org.apache.axis.client.Call _call = super._createCall();
            if (super.cachedEndpoint != null) {
                _call.setTargetEndpointAddress(super.cachedEndpoint);
            }
            beanMapping(_call, "RunScriptParameters", com.adobe.ns.InDesign.soap.RunScriptParameters.class);
            beanMapping(_call, "IDSPScriptArg", com.adobe.ns.InDesign.soap.IDSPScriptArg.class);
            beanMapping(_call, "Data", com.adobe.ns.InDesign.soap.Data.class);
            return _call;
        }
        catch (java.lang.Throwable _t) {
            throw new org.apache.axis.AxisFault("Failure trying to get the Call object", _t);
        }
    }

    private static void beanMapping(org.apache.axis.client.Call _call, java.lang.String name, java.lang.Class cls) {
        javax.xml.namespace.QName qName = new javax.xml.namespace.QName(NS, name);
        _call.registerTypeMapping(cls, qName,
                new org.apache.axis.encoding.ser.BeanSerializerFactory(cls, qName),
                new org.apache.axis.encoding.ser.BeanDeserializerFactory(cls, qName));
    }

    public void runScript(com.adobe.ns.InDesign.soap.RunScriptParameters runScriptParameters, javax.xml.rpc.holders.IntHolder errorNumber, javax.xml.rpc.holders.StringHolder errorString, com.adobe.ns.InDesign.soap.holders.DataHolder scriptResult) throws java.rmi.RemoteException {
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        org.apache.axis.description.OperationDesc oper = new org.apache.axis.description.OperationDesc();
        oper.setName("RunScript");
        org.apache.axis.description.ParameterDesc param = new org.apache.axis.description.ParameterDesc(
                new javax.xml.namespace.QName("", "runScriptParameters"), org.apache.axis.description.ParameterDesc.IN,
                new javax.xml.namespace.QName(NS, "RunScriptParameters"), com.adobe.ns.InDesign.soap.RunScriptParameters.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(
                new javax.xml.namespace.QName("", "errorNumber"), org.apache.axis.description.ParameterDesc.OUT,
                new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "int"), int.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(
                new javax.xml.namespace.QName("", "errorString"), org.apache.axis.description.ParameterDesc.OUT,
                new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(
                new javax.xml.namespace.QName("", "scriptResult"), org.apache.axis.description.ParameterDesc.OUT,
                new javax.xml.namespace.QName(NS, "Data"), com.adobe.ns.InDesign.soap.Data.class, false, false);
        oper.addParameter(param);
        oper.setReturnType(org.apache.axis.encoding.XMLType.AXIS_VOID);
        oper.setStyle(org.apache.axis.constants.Style.RPC);
        oper.setUse(org.apache.axis.constants.Use.ENCODED);
        _call.setOperation(oper);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName(NS, "RunScript"));

        setRequestHeaders(_call);
        setAttachments(_call);
        try {
            java.lang.Object _resp = _call.invoke(new java.lang.Object[] {runScriptParameters});

            if (_resp instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)_resp;
            }
            extractAttachments(_call);
            java.util.Map _output = _call.getOutputParams();
            try {
                errorNumber.value = ((java.lang.Integer) _output.get(new javax.xml.namespace.QName("", "errorNumber"))).intValue();
            } catch (java.lang.Exception _exception) {
                errorNumber.value = ((java.lang.Integer) org.apache.axis.utils.JavaUtils.convert(_output.get(new javax.xml.namespace.QName("", "errorNumber")), int.class)).intValue();
            }
            try {
                errorString.value = (java.lang.String) _output.get(new javax.xml.namespace.QName("", "errorString"));
            } catch (java.lang.Exception _exception) {
                errorString.value = (java.lang.String) org.apache.axis.utils.JavaUtils.convert(_output.get(new javax.xml.namespace.QName("", "errorString")), java.lang.String.class);
            }
            try {
                scriptResult.value = (com.adobe.ns.InDesign.soap.Data) _output.get(new javax.xml.namespace.QName("", "scriptResult"));
            } catch (java.lang.Exception _exception) {
                scriptResult.value = (com.adobe.ns.InDesign.soap.Data) org.apache.axis.utils.JavaUtils.convert(_output.get(new javax.xml.namespace.QName("", "scriptResult")), com.adobe.ns.InDesign.soap.Data.class);
            }
        } catch (org.apache.axis.AxisFault axisFaultException) {
            throw axisFaultException;
        }
    }
}
