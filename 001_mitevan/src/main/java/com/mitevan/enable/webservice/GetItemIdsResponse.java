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
 *         &lt;element name="GetItemIdsResult" type="ArrayOfstring" minOccurs="0"/>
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
    "getItemIdsResult"
})
@XmlRootElement(name = "GetItemIdsResponse")
public class GetItemIdsResponse {

    // Wrapped in JAXBElement so the element keeps its capitalised name in the services namespace.
    // A null field means the response had no GetItemIdsResult.
    @XmlElementRef(name = "GetItemIdsResult", namespace = "http://www.mitevan.com/enable/services", type = JAXBElement.class)
    protected JAXBElement<ArrayOfstring> getItemIdsResult;

    /**
     * Gets the value of the getItemIdsResult property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfstring }{@code >}
     *     
     */
    public JAXBElement<ArrayOfstring> getGetItemIdsResult() {
        // The element is optional, so check both the wrapper and its getValue() for null before
        // reading the ArrayOfstring.
        return getItemIdsResult;
    }

    /**
     * Sets the value of the getItemIdsResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link ArrayOfstring }{@code >}
     *     
     */
    public void setGetItemIdsResult(JAXBElement<ArrayOfstring> value) {
        this.getItemIdsResult = value;
    }

}
