/*
 * Groups up to four transport blocks for one request: HTTP, MSMQ, MQ and JMS. Each is an
 * independent optional element, written in that order. Nothing here makes them exclusive; the
 * integration test sets an unreachable HTTP block beside each queue block and still expects the
 * call to succeed. The simple name clashes with java.util.Properties, which the test resolves by
 * fully qualifying this class.
 */
package com.oracle.webservices.documaker;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Queue settings of one request; each element names its transport and overrides message.properties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "http",
    "msmq",
    "mq",
    "jms"
})
@XmlRootElement(name = "Properties")
public class Properties {

    @XmlElement(name = "HTTP")
    protected HTTP http;
    @XmlElement(name = "MSMQ")
    protected MSMQ msmq;
    @XmlElement(name = "MQ")
    protected MQ mq;
    @XmlElement(name = "JMS")
    protected JMS jms;

    public HTTP getHTTP() {
        return http;
    }

    public void setHTTP(HTTP value) {
        this.http = value;
    }

    public MSMQ getMSMQ() {
        return msmq;
    }

    public void setMSMQ(MSMQ value) {
        this.msmq = value;
    }

    public MQ getMQ() {
        return mq;
    }

    public void setMQ(MQ value) {
        this.mq = value;
    }

    public JMS getJMS() {
        return jms;
    }

    public void setJMS(JMS value) {
        this.jms = value;
    }
}
