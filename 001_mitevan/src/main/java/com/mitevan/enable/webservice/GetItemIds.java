package com.mitevan.enable.webservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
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
 *         &lt;element name="gId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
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
    "gId"
})
@XmlRootElement(name = "GetItemIds")
public class GetItemIds {

    // With field access and no annotation, the element name comes from the field name gId, so
    // renaming the field changes the XML that is sent.
    protected String gId;

    /**
     * Gets the value of the gId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGId() {
        // Null when the element was absent, since the schema marks it as optional.
        return gId;
    }

    /**
     * Sets the value of the gId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGId(String value) {
        this.gId = value;
    }

}
