package com.mitevan.enable.webservice;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="GetAllSessionsResult" type="{http://schemas.datacontract.org/2004/07/Mitevan.Enable.Manager.WCF}ArrayOfSession" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getAllSessionsResult"
})
@XmlRootElement(name = "GetAllSessionsResponse")
public class GetAllSessionsResponse {

    // Wrapped in JAXBElement so the result keeps its qualified name in the services namespace,
    // while ArrayOfSession itself belongs to a separate data-contract namespace.
    @XmlElementRef(name = "GetAllSessionsResult", namespace = "http://www.mitevan.com/enable/services", type = JAXBElement.class)
    protected JAXBElement<ArrayOfSession> getAllSessionsResult;

    /**
     * Gets the value of the getAllSessionsResult property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfSession }{@code >}
     *     
     */
    public JAXBElement<ArrayOfSession> getGetAllSessionsResult() {
        // Null when the response had no GetAllSessionsResult element. For a non-null value,
        // getValue().getSession() never returns a null list.
        return getAllSessionsResult;
    }

    /**
     * Sets the value of the getAllSessionsResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfSession }{@code >}
     *     
     */
    public void setGetAllSessionsResult(JAXBElement<ArrayOfSession> value) {
        // A null value leaves the element out when marshalled.
        this.getAllSessionsResult = value;
    }

}
