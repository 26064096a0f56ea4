/*
 * Binds the HTTP transport block of a request's queue settings. Each field maps to an element
 * named by its dotted property key, such as http.url. JAXB writes the fields in propOrder order,
 * with the open-ended http.property list last. Every value, counts and flags included, is held as
 * text, and nothing here parses or checks it.
 */
package com.oracle.webservices.documaker;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * HTTP queue settings; element names are the property keys.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "queuefactoryClass",
    "marshallerClass",
    "httpUrl",
    "httpReusePorts",
    "httpPutmessageTries",
    "httpProperty"
})
@XmlRootElement(name = "HTTP")
public class HTTP {

    // Unlike JMS, MQ and MSMQ, marshaller.class here is a free string rather than a
    // MarshallerClass constant, so any class name is accepted.
    @XmlElement(name = "queuefactory.class")
    protected String queuefactoryClass;
    @XmlElement(name = "marshaller.class")
    protected String marshallerClass;
    @XmlElement(name = "http.url")
    protected String httpUrl;
    // Kept as strings even though they read as a flag and a count; an empty or non-numeric value
    // is passed on untouched.
    @XmlElement(name = "http.reuse.ports")
    protected String httpReusePorts;
    @XmlElement(name = "http.putmessage.tries")
    protected String httpPutmessageTries;
    @XmlElement(name = "http.property")
    protected List<Property> httpProperty;

    public String getQueuefactoryClass() {
        return queuefactoryClass;
    }

    public void setQueuefactoryClass(String value) {
        this.queuefactoryClass = value;
    }

    public String getMarshallerClass() {
        return marshallerClass;
    }

    public void setMarshallerClass(String value) {
        this.marshallerClass = value;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public void setHttpUrl(String value) {
        this.httpUrl = value;
    }

    public String getHttpReusePorts() {
        return httpReusePorts;
    }

    public void setHttpReusePorts(String value) {
        this.httpReusePorts = value;
    }

    public String getHttpPutmessageTries() {
        return httpPutmessageTries;
    }

    public void setHttpPutmessageTries(String value) {
        this.httpPutmessageTries = value;
    }

    /**
     * Gets the live list of http.property elements.
     */
    public List<Property> getHttpProperty() {
        // Lazily created, so getHttpProperty never returns null and additions go straight into the
        // bound list.
        if (httpProperty == null) {
            httpProperty = new ArrayList<Property>();
        }
        return this.httpProperty;
    }
}
