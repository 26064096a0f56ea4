/*
 * Binds the MSMQ transport block of a request's queue settings: server name, input and output
 * queue names, timeout and expiry, each under its dotted property key. An open-ended msmq.property
 * list comes last. JAXB accesses the fields directly and writes them in propOrder order. Only
 * marshaller.class is typed; the rest, including timeout and expiry, are kept as text and not
 * parsed here. The integration test sets the server and both queue names from the client MSMQ
 * settings.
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
 * MSMQ queue settings; element names are the property keys.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "queuefactoryClass",
    "marshallerClass",
    "msmqServerName",
    "msmqInputqueueName",
    "msmqOutputqueueName",
    "msmqTimeout",
    "msmqExpiry",
    "msmqProperty"
})
@XmlRootElement(name = "MSMQ")
public class MSMQ {

    @XmlElement(name = "queuefactory.class")
    protected String queuefactoryClass;
    // MarshallerClass limits this to the listed marshaller class names.
    @XmlElement(name = "marshaller.class")
    protected MarshallerClass marshallerClass;
    @XmlElement(name = "msmq.server.name")
    protected String msmqServerName;
    // The two queue names are independent; the test copies each from its own client key.
    @XmlElement(name = "msmq.inputqueue.name")
    protected String msmqInputqueueName;
    @XmlElement(name = "msmq.outputqueue.name")
    protected String msmqOutputqueueName;
    // Timeout and expiry stay strings, so a blank or non-numeric value is passed through
    // unchanged.
    @XmlElement(name = "msmq.timeout")
    protected String msmqTimeout;
    @XmlElement(name = "msmq.expiry")
    protected String msmqExpiry;
    @XmlElement(name = "msmq.property")
    protected List<Property> msmqProperty;

    public String getQueuefactoryClass() {
        return queuefactoryClass;
    }

    public void setQueuefactoryClass(String value) {
        this.queuefactoryClass = value;
    }

    public MarshallerClass getMarshallerClass() {
        return marshallerClass;
    }

    public void setMarshallerClass(MarshallerClass value) {
        this.marshallerClass = value;
    }

    public String getMsmqServerName() {
        return msmqServerName;
    }

    public void setMsmqServerName(String value) {
        this.msmqServerName = value;
    }

    public String getMsmqInputqueueName() {
        return msmqInputqueueName;
    }

    public void setMsmqInputqueueName(String value) {
        this.msmqInputqueueName = value;
    }

    public String getMsmqOutputqueueName() {
        return msmqOutputqueueName;
    }

    public void setMsmqOutputqueueName(String value) {
        this.msmqOutputqueueName = value;
    }

    public String getMsmqTimeout() {
        return msmqTimeout;
    }

    public void setMsmqTimeout(String value) {
        this.msmqTimeout = value;
    }

    public String getMsmqExpiry() {
        return msmqExpiry;
    }

    public void setMsmqExpiry(String value) {
        this.msmqExpiry = value;
    }

    /**
     * Gets the live list of msmq.property elements.
     */
    public List<Property> getMsmqProperty() {
        // Lazily created, so getMsmqProperty never returns null; an empty list writes no
        // msmq.property elements.
        if (msmqProperty == null) {
            msmqProperty = new ArrayList<Property>();
        }
        return this.msmqProperty;
    }
}
