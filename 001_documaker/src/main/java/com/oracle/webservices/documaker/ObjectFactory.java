package com.oracle.webservices.documaker;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.oracle.webservices.documaker package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * QNames for the two elements built as JAXBElement below. The namespace and local names must
     * match the schema, or these elements will not bind to these types.
     */
    private final static QName _DoCallIDSFault_QNAME = new QName("http://oracle.com/webservices/documaker", "DoCallIDSFault");
    private final static QName _Result_QNAME = new QName("http://oracle.com/webservices/documaker", "Result");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.oracle.webservices.documaker
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link JMS }
     * 
     */
    public JMS createJMS() {
        // Each create method returns a new instance with all fields at their Java defaults. Any
        // required attributes or children must be set before marshalling.
        return new JMS();
    }

    /**
     * Create an instance of {@link Errors }
     * 
     */
    public Errors createErrors() {
        return new Errors();
    }

    /**
     * Create an instance of {@link MSMQ }
     * 
     */
    public MSMQ createMSMQ() {
        return new MSMQ();
    }

    /**
     * Create an instance of {@link DoCallIDSFault }
     * 
     */
    public DoCallIDSFault createDoCallIDSFault() {
        return new DoCallIDSFault();
    }

    /**
     * Create an instance of {@link DSIMSG }
     * 
     */
    public DSIMSG createDSIMSG() {
        return new DSIMSG();
    }

    /**
     * Create an instance of {@link VAR }
     * 
     */
    public VAR createVAR() {
        // A new VAR has a null NAME, although the schema marks NAME as required.
        return new VAR();
    }

    /**
     * Create an instance of {@link Attachment }
     * 
     */
    public Attachment createAttachment() {
        return new Attachment();
    }

    /**
     * Create an instance of {@link Properties }
     * 
     */
    public Properties createProperties() {
        return new Properties();
    }

    /**
     * Create an instance of {@link HTTP }
     * 
     */
    public HTTP createHTTP() {
        return new HTTP();
    }

    /**
     * Create an instance of {@link ROW }
     * 
     */
    public ROW createROW() {
        return new ROW();
    }

    /**
     * Create an instance of {@link Error }
     * 
     */
    public Error createError() {
        return new Error();
    }

    /**
     * Create an instance of {@link DoCallIDSRequest }
     * 
     */
    public DoCallIDSRequest createDoCallIDSRequest() {
        return new DoCallIDSRequest();
    }

    /**
     * Create an instance of {@link Results }
     * 
     */
    public Results createResults() {
        // A new Results has result 0 and errors null. A 0 here cannot be told apart from a
        // received 0.
        return new Results();
    }

    /**
     * Create an instance of {@link ROWSET }
     * 
     */
    public ROWSET createROWSET() {
        // A new ROWSET has no rows and a null NAME, but the schema requires at least one ROW and
        // the NAME attribute.
        return new ROWSET();
    }

    /**
     * Create an instance of {@link Diagnosis }
     * 
     */
    public Diagnosis createDiagnosis() {
        return new Diagnosis();
    }

    /**
     * Create an instance of {@link DoCallIDSOneWayRequest }
     * 
     */
    public DoCallIDSOneWayRequest createDoCallIDSOneWayRequest() {
        return new DoCallIDSOneWayRequest();
    }

    /**
     * Create an instance of {@link MQ }
     * 
     */
    public MQ createMQ() {
        return new MQ();
    }

    /**
     * Create an instance of {@link Property }
     * 
     */
    public Property createProperty() {
        return new Property();
    }

    /**
     * Create an instance of {@link MSGVARS }
     * 
     */
    public MSGVARS createMSGVARS() {
        return new MSGVARS();
    }

    /**
     * Create an instance of {@link DoCallIDSResponse }
     * 
     */
    public DoCallIDSResponse createDoCallIDSResponse() {
        return new DoCallIDSResponse();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DoCallIDSFault }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://oracle.com/webservices/documaker", name = "DoCallIDSFault")
    public JAXBElement<DoCallIDSFault> createDoCallIDSFault(DoCallIDSFault value) {
        // A null scope makes this a global element declaration rather than one local to an
        // enclosing type.
        return new JAXBElement<DoCallIDSFault>(_DoCallIDSFault_QNAME, DoCallIDSFault.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Integer }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://oracle.com/webservices/documaker", name = "Result")
    public JAXBElement<Integer> createResult(Integer value) {
        // This wrapper can hold a null Integer, while Results stores Result as a primitive int,
        // where absence reads as 0.
        return new JAXBElement<Integer>(_Result_QNAME, Integer.class, null, value);
    }

}
