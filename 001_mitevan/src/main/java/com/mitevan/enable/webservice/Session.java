package com.mitevan.enable.webservice;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for Session complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Session">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="GID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Language" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="SessionId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="TimeCreated" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="TokenId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="UserId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Session", namespace = "http://schemas.datacontract.org/2004/07/Mitevan.Enable.Manager.WCF", propOrder = {
    "gid",
    "language",
    "sessionId",
    "timeCreated",
    "tokenId",
    "userId"
})
public class Session {

    // Session elements use the data-contract namespace, not the service namespace from the
    // package. A wrong namespace here leaves the field unbound on unmarshal. The Java field is
    // gid, but the XML element is GID.
    @XmlElementRef(name = "GID", namespace = "http://schemas.datacontract.org/2004/07/Mitevan.Enable.Manager.WCF", type = JAXBElement.class)
    protected JAXBElement<String> gid;
    @XmlElementRef(name = "Language", namespace = "http://schemas.datacontract.org/2004/07/Mitevan.Enable.Manager.WCF", type = JAXBElement.class)
    protected JAXBElement<String> language;
    @XmlElementRef(name = "SessionId", namespace = "http://schemas.datacontract.org/2004/07/Mitevan.Enable.Manager.WCF", type = JAXBElement.class)
    protected JAXBElement<String> sessionId;
    // This is a plain element rather than a JAXBElement, so an absent TimeCreated leaves the field
    // null. With no namespace given and elementFormDefault QUALIFIED, it takes the enclosing
    // type's namespace, which is the data-contract one above.
    @XmlElement(name = "TimeCreated")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar timeCreated;
    // Like the other string fields, this stays null when the element is absent, and the text is
    // read through getValue().
    @XmlElementRef(name = "TokenId", namespace = "http://schemas.datacontract.org/2004/07/Mitevan.Enable.Manager.WCF", type = JAXBElement.class)
    protected JAXBElement<String> tokenId;
    @XmlElementRef(name = "UserId", namespace = "http://schemas.datacontract.org/2004/07/Mitevan.Enable.Manager.WCF", type = JAXBElement.class)
    protected JAXBElement<String> userId;

    /**
     * Gets the value of the gid property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getGID() {
        // May return null when GID was not in the message.
        return gid;
    }

    /**
     * Sets the value of the gid property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setGID(JAXBElement<String> value) {
        // Setting null leaves GID out when marshalled.
        this.gid = value;
    }

    /**
     * Gets the value of the language property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getLanguage() {
        return language;
    }

    /**
     * Sets the value of the language property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setLanguage(JAXBElement<String> value) {
        this.language = value;
    }

    /**
     * Gets the value of the sessionId property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getSessionId() {
        return sessionId;
    }

    /**
     * Sets the value of the sessionId property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setSessionId(JAXBElement<String> value) {
        this.sessionId = value;
    }

    /**
     * Gets the value of the timeCreated property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getTimeCreated() {
        // Null when TimeCreated was absent. Any timezone comes from the XML value and may be
        // undefined.
        return timeCreated;
    }

    /**
     * Sets the value of the timeCreated property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setTimeCreated(XMLGregorianCalendar value) {
        // Setting null leaves TimeCreated out when marshalled.
        this.timeCreated = value;
    }

    /**
     * Gets the value of the tokenId property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getTokenId() {
        return tokenId;
    }

    /**
     * Sets the value of the tokenId property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setTokenId(JAXBElement<String> value) {
        this.tokenId = value;
    }

    /**
     * Gets the value of the userId property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getUserId() {
        // May return null when UserId was not in the message.
        return userId;
    }

    /**
     * Sets the value of the userId property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setUserId(JAXBElement<String> value) {
        this.userId = value;
    }

}
