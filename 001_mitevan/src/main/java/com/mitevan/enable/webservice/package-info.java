/**
 * Sets the default namespace for this package and makes its elements namespace-qualified.
 */
@XmlSchema(namespace = "http://www.mitevan.com/enable/services", elementFormDefault = XmlNsForm.QUALIFIED)
package com.mitevan.enable.webservice;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
