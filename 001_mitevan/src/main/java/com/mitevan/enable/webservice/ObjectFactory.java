/*
 * Registry that JAXB consults to build the web service's request, response and data-contract
 * types. The no-argument create methods return fresh instances, and the annotated methods wrap a
 * value in a JAXBElement that carries the element name, the declared type and the owning class.
 * Marshalling and unmarshalling look these declarations up by scope, so an element such as
 * sessionId resolves to one factory method inside GetSession and to another inside RemoveSession.
 * The QName constants are immutable and built once at class load, and the factory holds no other
 * state, so one instance can serve any number of calls.
 */
package com.mitevan.enable.webservice;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;


/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * in the com.mitevan.enable.webservice package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Element names of operation parameters and results live in the service namespace, while the
     * Session fields below use the data-contract namespace; a value wrapped under the wrong
     * namespace would not match the declarations of the schema.
     */
    private final static QName _AddItemIdsItemIds_QNAME = new QName("http://www.mitevan.com/enable/services", "itemIds");
    private final static QName _CreateSessionUserName_QNAME = new QName("http://www.mitevan.com/enable/services", "userName");
    private final static QName _CreateSessionGid_QNAME = new QName("http://www.mitevan.com/enable/services", "gid");
    private final static QName _GetAllSessionsResponseGetAllSessionsResult_QNAME = new QName("http://www.mitevan.com/enable/services", "GetAllSessionsResult");
    private final static QName _GetItemIdsResponseGetItemIdsResult_QNAME = new QName("http://www.mitevan.com/enable/services", "GetItemIdsResult");
    /**
     * This has the same namespace and local name as _RemoveSessionSessionId_QNAME, and QName
     * equality depends only on those two parts, so only the scope in each XmlElementDecl tells the
     * two sessionId elements apart.
     */
    private final static QName _GetSessionSessionId_QNAME = new QName("http://www.mitevan.com/enable/services", "sessionId");
    private final static QName _GetSessionResponseGetSessionResult_QNAME = new QName("http://www.mitevan.com/enable/services", "GetSessionResult");
    private final static QName _RemoveSessionSessionId_QNAME = new QName("http://www.mitevan.com/enable/services", "sessionId");
    /**
     * The Session property names share the data-contract namespace; their capitalised local names
     * must match the serialized form exactly, because QName comparison is case-sensitive.
     */
    private final static QName _SessionGID_QNAME = new QName("http://schemas.datacontract.org/2004/07/Mitevan.Enable.Manager.WCF", "GID");
    private final static QName _SessionLanguage_QNAME = new QName("http://schemas.datacontract.org/2004/07/Mitevan.Enable.Manager.WCF", "Language");
    private final static QName _SessionSessionId_QNAME = new QName("http://schemas.datacontract.org/2004/07/Mitevan.Enable.Manager.WCF", "SessionId");
    private final static QName _SessionTokenId_QNAME = new QName("http://schemas.datacontract.org/2004/07/Mitevan.Enable.Manager.WCF", "TokenId");
    private final static QName _SessionUserId_QNAME = new QName("http://schemas.datacontract.org/2004/07/Mitevan.Enable.Manager.WCF", "UserId");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.mitevan.enable.webservice
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link AddItemIds }
     * 
     */
    public AddItemIds createAddItemIds() {
        // Each plain create method only calls the no-argument constructor, so the object's initial
        // content is whatever that class gives it.
        return new AddItemIds();
    }

    /**
     * Create an instance of {@link AddItemIdsResponse }
     * 
     */
    public AddItemIdsResponse createAddItemIdsResponse() {
        return new AddItemIdsResponse();
    }

    /**
     * Create an instance of {@link ArrayOfSession }
     * 
     */
    public ArrayOfSession createArrayOfSession() {
        // ArrayOfSession is the container type that
        // createGetAllSessionsResponseGetAllSessionsResult wraps as the GetAllSessionsResult
        // element.
        return new ArrayOfSession();
    }

    /**
     * Create an instance of {@link ArrayOfstring }
     * 
     */
    public ArrayOfstring createArrayOfstring() {
        // The same ArrayOfstring type is the value of both the itemIds request element and the
        // GetItemIdsResult response element, so one class serves both input and output.
        return new ArrayOfstring();
    }

    /**
     * Create an instance of {@link CreateSession }
     * 
     */
    public CreateSession createCreateSession() {
        // The userName and gid elements scoped to CreateSession are built by the two factory
        // methods further down.
        return new CreateSession();
    }

    /**
     * Create an instance of {@link CreateSessionResponse }
     * 
     */
    public CreateSessionResponse createCreateSessionResponse() {
        return new CreateSessionResponse();
    }

    /**
     * Create an instance of {@link GetAllSessions }
     * 
     */
    public GetAllSessions createGetAllSessions() {
        return new GetAllSessions();
    }

    /**
     * Create an instance of {@link GetAllSessionsResponse }
     * 
     */
    public GetAllSessionsResponse createGetAllSessionsResponse() {
        return new GetAllSessionsResponse();
    }

    /**
     * Create an instance of {@link GetItemIds }
     * 
     */
    public GetItemIds createGetItemIds() {
        return new GetItemIds();
    }

    /**
     * Create an instance of {@link GetItemIdsResponse }
     * 
     */
    public GetItemIdsResponse createGetItemIdsResponse() {
        return new GetItemIdsResponse();
    }

    /**
     * Create an instance of {@link GetSession }
     * 
     */
    public GetSession createGetSession() {
        // GetSession and RemoveSession each carry one sessionId element, and their factory methods
        // below differ only in scope.
        return new GetSession();
    }

    /**
     * Create an instance of {@link GetSessionResponse }
     * 
     */
    public GetSessionResponse createGetSessionResponse() {
        return new GetSessionResponse();
    }

    /**
     * Create an instance of {@link RemoveSession }
     * 
     */
    public RemoveSession createRemoveSession() {
        return new RemoveSession();
    }

    /**
     * Create an instance of {@link RemoveSessionResponse }
     * 
     */
    public RemoveSessionResponse createRemoveSessionResponse() {
        return new RemoveSessionResponse();
    }

    /**
     * Create an instance of {@link Session }
     * 
     */
    public Session createSession() {
        // Session is the data-contract type returned as GetSessionResult, and its five properties
        // are declared with Session.class as their scope.
        return new Session();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ArrayOfstring }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.mitevan.com/enable/services", name = "itemIds", scope = AddItemIds.class)
    public JAXBElement<ArrayOfstring> createAddItemIdsItemIds(ArrayOfstring value) {
        // The JAXBElement arguments are the name, the declared type, the scope and the value; the
        // declared type ArrayOfstring and the scope AddItemIds must match the XmlElementDecl above
        // for the binding to round-trip. A null value gives an element whose isNil reports true,
        // which is how a nillable element is sent as empty rather than left out.
        return new JAXBElement<ArrayOfstring>(_AddItemIdsItemIds_QNAME, ArrayOfstring.class, AddItemIds.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.mitevan.com/enable/services", name = "userName", scope = CreateSession.class)
    public JAXBElement<String> createCreateSessionUserName(String value) {
        // The CreateSession scope limits this declaration to the userName element inside a
        // CreateSession request; the same local name in another element does not match it.
        return new JAXBElement<String>(_CreateSessionUserName_QNAME, String.class, CreateSession.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.mitevan.com/enable/services", name = "gid", scope = CreateSession.class)
    public JAXBElement<String> createCreateSessionGid(String value) {
        // This follows the userName pattern: a null value yields a nil gid element, while leaving
        // the JAXBElement property itself null leaves the element out.
        return new JAXBElement<String>(_CreateSessionGid_QNAME, String.class, CreateSession.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ArrayOfSession }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.mitevan.com/enable/services", name = "GetAllSessionsResult", scope = GetAllSessionsResponse.class)
    public JAXBElement<ArrayOfSession> createGetAllSessionsResponseGetAllSessionsResult(ArrayOfSession value) {
        // This wraps the whole session list of a GetAllSessions reply; JAXB uses the declared type
        // ArrayOfSession to pick how the element content is unmarshalled.
        return new JAXBElement<ArrayOfSession>(_GetAllSessionsResponseGetAllSessionsResult_QNAME, ArrayOfSession.class, GetAllSessionsResponse.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ArrayOfstring }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.mitevan.com/enable/services", name = "GetItemIdsResult", scope = GetItemIdsResponse.class)
    public JAXBElement<ArrayOfstring> createGetItemIdsResponseGetItemIdsResult(ArrayOfstring value) {
        // This is the response counterpart of itemIds: it wraps the same ArrayOfstring type under
        // the GetItemIdsResult name, scoped to GetItemIdsResponse.
        return new JAXBElement<ArrayOfstring>(_GetItemIdsResponseGetItemIdsResult_QNAME, ArrayOfstring.class, GetItemIdsResponse.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.mitevan.com/enable/services", name = "sessionId", scope = GetSession.class)
    public JAXBElement<String> createGetSessionSessionId(String value) {
        // This reuses the sessionId name; with scope GetSession it applies only inside a
        // GetSession request.
        return new JAXBElement<String>(_GetSessionSessionId_QNAME, String.class, GetSession.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Session }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.mitevan.com/enable/services", name = "GetSessionResult", scope = GetSessionResponse.class)
    public JAXBElement<Session> createGetSessionResponseGetSessionResult(Session value) {
        // This carries a single Session under GetSessionResult, and a null value marks the result
        // as nil.
        return new JAXBElement<Session>(_GetSessionResponseGetSessionResult_QNAME, Session.class, GetSessionResponse.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.mitevan.com/enable/services", name = "sessionId", scope = RemoveSession.class)
    public JAXBElement<String> createRemoveSessionSessionId(String value) {
        // The QName built from _RemoveSessionSessionId_QNAME equals the GetSession one, so
        // swapping the two constants changes nothing, whereas swapping the scope would attach the
        // element to the other request.
        return new JAXBElement<String>(_RemoveSessionSessionId_QNAME, String.class, RemoveSession.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/Mitevan.Enable.Manager.WCF", name = "GID", scope = Session.class)
    public JAXBElement<String> createSessionGID(String value) {
        // The Session property factories all use Session.class as scope and String as declared
        // type; only the data-contract QName differs between them.
        return new JAXBElement<String>(_SessionGID_QNAME, String.class, Session.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/Mitevan.Enable.Manager.WCF", name = "Language", scope = Session.class)
    public JAXBElement<String> createSessionLanguage(String value) {
        return new JAXBElement<String>(_SessionLanguage_QNAME, String.class, Session.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/Mitevan.Enable.Manager.WCF", name = "SessionId", scope = Session.class)
    public JAXBElement<String> createSessionSessionId(String value) {
        // SessionId here is the data-contract property of Session, not the sessionId request
        // parameter; the two names differ in both namespace and case.
        return new JAXBElement<String>(_SessionSessionId_QNAME, String.class, Session.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/Mitevan.Enable.Manager.WCF", name = "TokenId", scope = Session.class)
    public JAXBElement<String> createSessionTokenId(String value) {
        return new JAXBElement<String>(_SessionTokenId_QNAME, String.class, Session.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/Mitevan.Enable.Manager.WCF", name = "UserId", scope = Session.class)
    public JAXBElement<String> createSessionUserId(String value) {
        // This is the last Session property factory. A new Session property needs its own QName
        // constant, create method and XmlElementDecl, with the same namespace and scope, to be
        // bound.
        return new JAXBElement<String>(_SessionUserId_QNAME, String.class, Session.class, value);
    }

}
