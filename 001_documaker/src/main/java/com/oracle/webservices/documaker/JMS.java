/*
 * Binds the JMS transport block of a request's queue settings. Each field maps to an element named
 * by its property key, such as jms.provider.URL, and is written in the propOrder sequence. The
 * sequence ends with the jms.env.property list, which holds any keys that have no field of their
 * own. Values are stored as given. The integration test copies them one for one from client
 * settings, and expects a changed provider URL to be refused with a fault that names
 * jms.provider.URL.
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
 * JMS queue settings; element names are the property keys.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "queuefactoryClass",
    "marshallerClass",
    "jmsInitialContextFactory",
    "jmsProviderURL",
    "jmsSecurityPrincipal",
    "jmsSecurityCredentials",
    "jmsQcfName",
    "jmsInputqueueConnectstring",
    "jmsOutputqueueConnectstring",
    "jmsEnvProperty"
})
@XmlRootElement(name = "JMS")
public class JMS {

    @XmlElement(name = "queuefactory.class")
    protected String queuefactoryClass;
    // Typed as MarshallerClass, so only the listed marshaller class names map to a constant; HTTP
    // keeps the same element as a free string.
    @XmlElement(name = "marshaller.class")
    protected MarshallerClass marshallerClass;
    @XmlElement(name = "jms.initial.context.factory")
    protected String jmsInitialContextFactory;
    // The integration test wraps this value as failover:(...) and expects the call to fail with a
    // fault mentioning this key.
    @XmlElement(name = "jms.provider.URL")
    protected String jmsProviderURL;
    @XmlElement(name = "jms.security.principal")
    protected String jmsSecurityPrincipal;
    @XmlElement(name = "jms.security.credentials")
    protected String jmsSecurityCredentials;
    @XmlElement(name = "jms.qcf.name")
    protected String jmsQcfName;
    // The test fills both connect strings; neither is derived from the other here.
    @XmlElement(name = "jms.inputqueue.connectstring")
    protected String jmsInputqueueConnectstring;
    @XmlElement(name = "jms.outputqueue.connectstring")
    protected String jmsOutputqueueConnectstring;
    @XmlElement(name = "jms.env.property")
    protected List<Property> jmsEnvProperty;

    public String getQueuefactoryClass() {
        return queuefactoryClass;
    }

    public void setQueuefactoryClass(String value) {
        this.queuefactoryClass = value;
    }

    public MarshallerClass getMarshallerClass() {
        return marshallerClass;
    }

    // Accepts null, which leaves the element out when the block is marshalled.
    public void setMarshallerClass(MarshallerClass value) {
        this.marshallerClass = value;
    }

    public String getJmsInitialContextFactory() {
        return jmsInitialContextFactory;
    }

    public void setJmsInitialContextFactory(String value) {
        this.jmsInitialContextFactory = value;
    }

    public String getJmsProviderURL() {
        return jmsProviderURL;
    }

    public void setJmsProviderURL(String value) {
        this.jmsProviderURL = value;
    }

    public String getJmsSecurityPrincipal() {
        return jmsSecurityPrincipal;
    }

    public void setJmsSecurityPrincipal(String value) {
        this.jmsSecurityPrincipal = value;
    }

    public String getJmsSecurityCredentials() {
        return jmsSecurityCredentials;
    }

    public void setJmsSecurityCredentials(String value) {
        this.jmsSecurityCredentials = value;
    }

    public String getJmsQcfName() {
        return jmsQcfName;
    }

    public void setJmsQcfName(String value) {
        this.jmsQcfName = value;
    }

    public String getJmsInputqueueConnectstring() {
        return jmsInputqueueConnectstring;
    }

    public void setJmsInputqueueConnectstring(String value) {
        this.jmsInputqueueConnectstring = value;
    }

    public String getJmsOutputqueueConnectstring() {
        return jmsOutputqueueConnectstring;
    }

    public void setJmsOutputqueueConnectstring(String value) {
        this.jmsOutputqueueConnectstring = value;
    }

    /**
     * Gets the live list of jms.env.property elements.
     */
    public List<Property> getJmsEnvProperty() {
        // Lazily created, so getJmsEnvProperty never returns null; an empty list writes no
        // jms.env.property elements.
        if (jmsEnvProperty == null) {
            jmsEnvProperty = new ArrayList<Property>();
        }
        return this.jmsEnvProperty;
    }
}
