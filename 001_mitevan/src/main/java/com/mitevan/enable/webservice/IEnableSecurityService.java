/*
 * Declares the SOAP contract of a remote service as a JAX-WS endpoint interface with six
 * operations, named for sessions and item ids. Each method's annotations bind it to an operation
 * name, a WS-Addressing input and output action, and a pair of request and response wrapper
 * classes. JAX-WS packs the parameters into the request wrapper and unpacks the result from the
 * response wrapper, so a method's parameter names and types must stay in step with its wrapper's
 * fields. Callers get an implementation as a port from the service class and invoke the methods as
 * ordinary Java calls.
 */
package com.mitevan.enable.webservice;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Action;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "http://www.mitevan.com/enable/services", name = "IEnableSecurityService")
@XmlSeeAlso({ObjectFactory.class})
public interface IEnableSecurityService {

    // The method returns void and its response wrapper, RemoveSessionResponse, is an empty
    // element, so a reply confirms only that the call completed. The id travels inside
    // RemoveSession as a JAXBElement, matching the optional element in that class's schema.
    @Action(input = "http://www.mitevan.com/enable/services/IEnableSecurityService/RemoveSession", output = "http://www.mitevan.com/enable/services/IEnableSecurityService/RemoveSessionResponse")
    @RequestWrapper(localName = "RemoveSession", targetNamespace = "http://www.mitevan.com/enable/services", className = "com.mitevan.enable.webservice.RemoveSession")
    @ResponseWrapper(localName = "RemoveSessionResponse", targetNamespace = "http://www.mitevan.com/enable/services", className = "com.mitevan.enable.webservice.RemoveSessionResponse")
    @WebMethod(operationName = "RemoveSession", action = "http://www.mitevan.com/enable/services/IEnableSecurityService/RemoveSession")
    public void removeSession(
        @WebParam(targetNamespace = "http://www.mitevan.com/enable/services", name = "sessionId")
        java.lang.String sessionId
    );

    // Every element of the returned Session is optional in its schema. Any element missing from
    // the reply leaves the matching getter returning null, so callers must check each field before
    // use.
    @WebResult(name = "GetSessionResult", targetNamespace = "http://www.mitevan.com/enable/services")
    @Action(input = "http://www.mitevan.com/enable/services/IEnableSecurityService/GetSession", output = "http://www.mitevan.com/enable/services/IEnableSecurityService/GetSessionResponse")
    @RequestWrapper(localName = "GetSession", targetNamespace = "http://www.mitevan.com/enable/services", className = "com.mitevan.enable.webservice.GetSession")
    @ResponseWrapper(localName = "GetSessionResponse", targetNamespace = "http://www.mitevan.com/enable/services", className = "com.mitevan.enable.webservice.GetSessionResponse")
    @WebMethod(operationName = "GetSession", action = "http://www.mitevan.com/enable/services/IEnableSecurityService/GetSession")
    public com.mitevan.enable.webservice.Session getSession(
        @WebParam(targetNamespace = "http://www.mitevan.com/enable/services", name = "sessionId")
        java.lang.String sessionId
    );

    // The whole list is sent in one request, and the reply is always a single string, however many
    // ids the list holds.
    @WebResult(name = "AddItemIdsResult", targetNamespace = "http://www.mitevan.com/enable/services")
    @Action(input = "http://www.mitevan.com/enable/services/IEnableSecurityService/AddItemIds", output = "http://www.mitevan.com/enable/services/IEnableSecurityService/AddItemIdsResponse")
    @RequestWrapper(localName = "AddItemIds", targetNamespace = "http://www.mitevan.com/enable/services", className = "com.mitevan.enable.webservice.AddItemIds")
    @ResponseWrapper(localName = "AddItemIdsResponse", targetNamespace = "http://www.mitevan.com/enable/services", className = "com.mitevan.enable.webservice.AddItemIdsResponse")
    @WebMethod(operationName = "AddItemIds", action = "http://www.mitevan.com/enable/services/IEnableSecurityService/AddItemIds")
    public java.lang.String addItemIds(
        @WebParam(targetNamespace = "http://www.mitevan.com/enable/services", name = "itemIds")
        com.mitevan.enable.webservice.ArrayOfstring itemIds
    );

    // This method takes no parameters, so its GetAllSessions request wrapper carries no content.
    // The result comes back as one ArrayOfSession holding every session the service returns.
    @WebResult(name = "GetAllSessionsResult", targetNamespace = "http://www.mitevan.com/enable/services")
    @Action(input = "http://www.mitevan.com/enable/services/IEnableSecurityService/GetAllSessions", output = "http://www.mitevan.com/enable/services/IEnableSecurityService/GetAllSessionsResponse")
    @RequestWrapper(localName = "GetAllSessions", targetNamespace = "http://www.mitevan.com/enable/services", className = "com.mitevan.enable.webservice.GetAllSessions")
    @ResponseWrapper(localName = "GetAllSessionsResponse", targetNamespace = "http://www.mitevan.com/enable/services", className = "com.mitevan.enable.webservice.GetAllSessionsResponse")
    @WebMethod(operationName = "GetAllSessions", action = "http://www.mitevan.com/enable/services/IEnableSecurityService/GetAllSessions")
    public com.mitevan.enable.webservice.ArrayOfSession getAllSessions();

    // The parameter's XML name is gId with a capital D, while createSession uses gid. These names
    // are matched exactly on the wire, so neither should be changed to agree with the other.
    @WebResult(name = "GetItemIdsResult", targetNamespace = "http://www.mitevan.com/enable/services")
    @Action(input = "http://www.mitevan.com/enable/services/IEnableSecurityService/GetItemIds", output = "http://www.mitevan.com/enable/services/IEnableSecurityService/GetItemIdsResponse")
    @RequestWrapper(localName = "GetItemIds", targetNamespace = "http://www.mitevan.com/enable/services", className = "com.mitevan.enable.webservice.GetItemIds")
    @ResponseWrapper(localName = "GetItemIdsResponse", targetNamespace = "http://www.mitevan.com/enable/services", className = "com.mitevan.enable.webservice.GetItemIdsResponse")
    @WebMethod(operationName = "GetItemIds", action = "http://www.mitevan.com/enable/services/IEnableSecurityService/GetItemIds")
    public com.mitevan.enable.webservice.ArrayOfstring getItemIds(
        @WebParam(targetNamespace = "http://www.mitevan.com/enable/services", name = "gId")
        java.lang.String gId
    );

    // The two string parameters are sent in the order userName, then gid; swapping them still
    // compiles. The result is the boxed Long, so unboxing it into a long throws if the reply
    // carries no value.
    @WebResult(name = "CreateSessionResult", targetNamespace = "http://www.mitevan.com/enable/services")
    @Action(input = "http://www.mitevan.com/enable/services/IEnableSecurityService/CreateSession", output = "http://www.mitevan.com/enable/services/IEnableSecurityService/CreateSessionResponse")
    @RequestWrapper(localName = "CreateSession", targetNamespace = "http://www.mitevan.com/enable/services", className = "com.mitevan.enable.webservice.CreateSession")
    @ResponseWrapper(localName = "CreateSessionResponse", targetNamespace = "http://www.mitevan.com/enable/services", className = "com.mitevan.enable.webservice.CreateSessionResponse")
    @WebMethod(operationName = "CreateSession", action = "http://www.mitevan.com/enable/services/IEnableSecurityService/CreateSession")
    public java.lang.Long createSession(
        @WebParam(targetNamespace = "http://www.mitevan.com/enable/services", name = "userName")
        java.lang.String userName,
        @WebParam(targetNamespace = "http://www.mitevan.com/enable/services", name = "gid")
        java.lang.String gid
    );
}
