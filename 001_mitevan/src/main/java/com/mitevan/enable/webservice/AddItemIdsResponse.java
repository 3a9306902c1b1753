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
 *         &lt;element name="AddItemIdsResult" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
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
    "addItemIdsResult"
})
@XmlRootElement(name = "AddItemIdsResponse")
public class AddItemIdsResponse {

    // The XML name starts with a capital letter while the field does not. The annotation, not the
    // field name, decides which element is read from the response.
    @XmlElement(name = "AddItemIdsResult")
    protected String addItemIdsResult;

    /**
     * Gets the value of the addItemIdsResult property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAddItemIdsResult() {
        // Null when the response carried no AddItemIdsResult element, which the schema marks as
        // optional.
        return addItemIdsResult;
    }

    /**
     * Sets the value of the addItemIdsResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAddItemIdsResult(String value) {
        this.addItemIdsResult = value;
    }

}
