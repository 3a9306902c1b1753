package com.mitevan.enable.webservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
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
 *         &lt;element name="CreateSessionResult" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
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
    "createSessionResult"
})
@XmlRootElement(name = "CreateSessionResponse")
public class CreateSessionResponse {

    // Boxed Long rather than long, so an absent CreateSessionResult unmarshals as null instead of
    // 0.
    @XmlElement(name = "CreateSessionResult")
    protected Long createSessionResult;

    /**
     * Gets the value of the createSessionResult property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getCreateSessionResult() {
        // Null means the element was missing, so callers must check before unboxing to avoid a
        // NullPointerException.
        return createSessionResult;
    }

    /**
     * Sets the value of the createSessionResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setCreateSessionResult(Long value) {
        // A null value leaves the element out when this object is marshalled.
        this.createSessionResult = value;
    }

}
