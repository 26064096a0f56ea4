/*
 * Binds the MQ transport block of a request's queue settings: connection details, tracing
 * switches, and SSL keystore and truststore settings, each under its dotted property key. An
 * open-ended mq.property list comes last. JAXB accesses the fields directly and writes them in the
 * propOrder sequence, so reordering propOrder changes the XML element order. Almost every value is
 * held as text; only marshaller.class, mqseries.tracing and mq.ssl.cipherspec are typed, so only
 * those three must match a type when a document is read. The integration test fills just the queue
 * manager, host, port and the two queue names.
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
 * IBM MQ queue settings; element names are the property keys.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "queuefactoryClass",
    "marshallerClass",
    "mqQueueManager",
    "mqTcpipHost",
    "mqTcpipPort",
    "mqInputqueueName",
    "mqOutputqueueName",
    "mqQueueChannel",
    "mqOutputqueueExpiry",
    "mqseriesExceptionLogging",
    "mqseriesTracing",
    "mqseriesTracingLog",
    "mqCcdtUrl",
    "mqSslCipherspec",
    "mqSslPeername",
    "mqSslSocketFactoryClass",
    "mqSslProtocol",
    "mqSslKeystore",
    "mqSslKeystoreType",
    "mqSslKeystoreManagerType",
    "mqSslKeystorePwd",
    "mqSslTruststore",
    "mqSslTruststoreType",
    "mqSslTruststoreManagerType",
    "mqSslTruststorePwd",
    "mqSslDebug",
    "mqProperty"
})
@XmlRootElement(name = "MQ")
public class MQ {

    @XmlElement(name = "queuefactory.class")
    protected String queuefactoryClass;
    // MarshallerClass restricts this to the listed class names; any other text does not map to a
    // constant.
    @XmlElement(name = "marshaller.class")
    protected MarshallerClass marshallerClass;
    @XmlElement(name = "mq.queue.manager")
    protected String mqQueueManager;
    // Host and port are separate strings. The port is not parsed here, so a non-numeric value
    // reaches whoever reads it.
    @XmlElement(name = "mq.tcpip.host")
    protected String mqTcpipHost;
    @XmlElement(name = "mq.tcpip.port")
    protected String mqTcpipPort;
    // Input and output queue names are set separately; the test copies both from the client MQ
    // settings.
    @XmlElement(name = "mq.inputqueue.name")
    protected String mqInputqueueName;
    @XmlElement(name = "mq.outputqueue.name")
    protected String mqOutputqueueName;
    @XmlElement(name = "mq.queue.channel")
    protected String mqQueueChannel;
    // Expiry stays text, so its unit and range are whatever the reader of this setting applies.
    @XmlElement(name = "mq.outputqueue.expiry")
    protected String mqOutputqueueExpiry;
    // mqseries.exception.logging is text like most fields, unlike mqseries.tracing just below it,
    // which is an Integer.
    @XmlElement(name = "mqseries.exception.logging")
    protected String mqseriesExceptionLogging;
    // The only Integer field. It is boxed, so an absent element stays null and can be told apart
    // from an explicit 0.
    @XmlElement(name = "mqseries.tracing")
    protected Integer mqseriesTracing;
    @XmlElement(name = "mqseries.tracing.log")
    protected String mqseriesTracingLog;
    // mq.ccdt.url is held independently of host, port and channel; nothing here makes them
    // exclusive.
    @XmlElement(name = "mq.ccdt.url")
    protected String mqCcdtUrl;
    // Typed as MQSSLCipherspec, so it only holds one of that enum's ten names.
    @XmlElement(name = "mq.ssl.cipherspec")
    protected MQSSLCipherspec mqSslCipherspec;
    @XmlElement(name = "mq.ssl.peername")
    protected String mqSslPeername;
    // A class name kept as text; nothing here loads or checks it.
    @XmlElement(name = "mq.ssl.socketFactory.class")
    protected String mqSslSocketFactoryClass;
    @XmlElement(name = "mq.ssl.protocol")
    protected String mqSslProtocol;
    // Keystore and truststore each come as path, type, manager type and password: four strings
    // apiece, with no cross-checks between them.
    @XmlElement(name = "mq.ssl.keystore")
    protected String mqSslKeystore;
    @XmlElement(name = "mq.ssl.keystore.type")
    protected String mqSslKeystoreType;
    @XmlElement(name = "mq.ssl.keystore.manager.type")
    protected String mqSslKeystoreManagerType;
    @XmlElement(name = "mq.ssl.keystore.pwd")
    protected String mqSslKeystorePwd;
    @XmlElement(name = "mq.ssl.truststore")
    protected String mqSslTruststore;
    @XmlElement(name = "mq.ssl.truststore.type")
    protected String mqSslTruststoreType;
    @XmlElement(name = "mq.ssl.truststore.manager.type")
    protected String mqSslTruststoreManagerType;
    @XmlElement(name = "mq.ssl.truststore.pwd")
    protected String mqSslTruststorePwd;
    // mq.ssl.debug is text, not a boolean, so its accepted values are left to the reader.
    @XmlElement(name = "mq.ssl.debug")
    protected String mqSslDebug;
    @XmlElement(name = "mq.property")
    protected List<Property> mqProperty;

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

    public String getMqQueueManager() {
        return mqQueueManager;
    }

    public void setMqQueueManager(String value) {
        this.mqQueueManager = value;
    }

    public String getMqTcpipHost() {
        return mqTcpipHost;
    }

    public void setMqTcpipHost(String value) {
        this.mqTcpipHost = value;
    }

    // Returns the port as text; parse it where a number is needed, since no check happens here.
    public String getMqTcpipPort() {
        return mqTcpipPort;
    }

    public void setMqTcpipPort(String value) {
        this.mqTcpipPort = value;
    }

    public String getMqInputqueueName() {
        return mqInputqueueName;
    }

    public void setMqInputqueueName(String value) {
        this.mqInputqueueName = value;
    }

    public String getMqOutputqueueName() {
        return mqOutputqueueName;
    }

    public void setMqOutputqueueName(String value) {
        this.mqOutputqueueName = value;
    }

    public String getMqQueueChannel() {
        return mqQueueChannel;
    }

    public void setMqQueueChannel(String value) {
        this.mqQueueChannel = value;
    }

    public String getMqOutputqueueExpiry() {
        return mqOutputqueueExpiry;
    }

    public void setMqOutputqueueExpiry(String value) {
        this.mqOutputqueueExpiry = value;
    }

    public String getMqseriesExceptionLogging() {
        return mqseriesExceptionLogging;
    }

    public void setMqseriesExceptionLogging(String value) {
        this.mqseriesExceptionLogging = value;
    }

    // Returns null when mqseries.tracing was absent, so callers unboxing to int must check first
    // or get a NullPointerException.
    public Integer getMqseriesTracing() {
        return mqseriesTracing;
    }

    // Passing null removes the element on the next marshal.
    public void setMqseriesTracing(Integer value) {
        this.mqseriesTracing = value;
    }

    public String getMqseriesTracingLog() {
        return mqseriesTracingLog;
    }

    public void setMqseriesTracingLog(String value) {
        this.mqseriesTracingLog = value;
    }

    public String getMqCcdtUrl() {
        return mqCcdtUrl;
    }

    public void setMqCcdtUrl(String value) {
        this.mqCcdtUrl = value;
    }

    public MQSSLCipherspec getMqSslCipherspec() {
        return mqSslCipherspec;
    }

    // Takes a constant, not a string; MQSSLCipherspec.value() gives the text that is written.
    public void setMqSslCipherspec(MQSSLCipherspec value) {
        this.mqSslCipherspec = value;
    }

    public String getMqSslPeername() {
        return mqSslPeername;
    }

    public void setMqSslPeername(String value) {
        this.mqSslPeername = value;
    }

    public String getMqSslSocketFactoryClass() {
        return mqSslSocketFactoryClass;
    }

    public void setMqSslSocketFactoryClass(String value) {
        this.mqSslSocketFactoryClass = value;
    }

    public String getMqSslProtocol() {
        return mqSslProtocol;
    }

    public void setMqSslProtocol(String value) {
        this.mqSslProtocol = value;
    }

    public String getMqSslKeystore() {
        return mqSslKeystore;
    }

    public void setMqSslKeystore(String value) {
        this.mqSslKeystore = value;
    }

    public String getMqSslKeystoreType() {
        return mqSslKeystoreType;
    }

    public void setMqSslKeystoreType(String value) {
        this.mqSslKeystoreType = value;
    }

    public String getMqSslKeystoreManagerType() {
        return mqSslKeystoreManagerType;
    }

    public void setMqSslKeystoreManagerType(String value) {
        this.mqSslKeystoreManagerType = value;
    }

    public String getMqSslKeystorePwd() {
        return mqSslKeystorePwd;
    }

    public void setMqSslKeystorePwd(String value) {
        this.mqSslKeystorePwd = value;
    }

    public String getMqSslTruststore() {
        return mqSslTruststore;
    }

    public void setMqSslTruststore(String value) {
        this.mqSslTruststore = value;
    }

    public String getMqSslTruststoreType() {
        return mqSslTruststoreType;
    }

    public void setMqSslTruststoreType(String value) {
        this.mqSslTruststoreType = value;
    }

    public String getMqSslTruststoreManagerType() {
        return mqSslTruststoreManagerType;
    }

    public void setMqSslTruststoreManagerType(String value) {
        this.mqSslTruststoreManagerType = value;
    }

    public String getMqSslTruststorePwd() {
        return mqSslTruststorePwd;
    }

    public void setMqSslTruststorePwd(String value) {
        this.mqSslTruststorePwd = value;
    }

    public String getMqSslDebug() {
        return mqSslDebug;
    }

    public void setMqSslDebug(String value) {
        this.mqSslDebug = value;
    }

    /**
     * Gets the live list of mq.property elements.
     */
    public List<Property> getMqProperty() {
        // Lazily created, so getMqProperty never returns null and additions go straight into the
        // list that is marshalled.
        if (mqProperty == null) {
            mqProperty = new ArrayList<Property>();
        }
        return this.mqProperty;
    }
}
