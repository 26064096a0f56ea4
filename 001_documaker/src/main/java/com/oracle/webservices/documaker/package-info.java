/**
 * Binds this package's JAXB types to one namespace with qualified elements.
 */
@XmlSchema(namespace = "http://oracle.com/webservices/documaker", elementFormDefault = XmlNsForm.QUALIFIED)
package com.oracle.webservices.documaker;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
