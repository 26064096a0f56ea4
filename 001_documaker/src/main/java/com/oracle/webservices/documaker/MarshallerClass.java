/*
 * Limits marshaller.class in the JMS, MQ and MSMQ settings to nine fully qualified class names.
 * Each constant stores its name, and JAXB maps element text to a constant through the matching
 * XmlEnumValue. Text that matches none of the nine strings exactly, case included, does not map to
 * a constant. The short constant names exist only in Java; the XML always carries the full class
 * name.
 */
package com.oracle.webservices.documaker;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The marshallers a queue can be given by class name.
 */
@XmlType(name = "MarshallerClass")
@XmlEnum
public enum MarshallerClass {

    @XmlEnumValue("com.zendator.messaging.data.marshaller.SOAPMIMEDSIMessageMarshaller")
    SOAPMIME("com.zendator.messaging.data.marshaller.SOAPMIMEDSIMessageMarshaller"),
    @XmlEnumValue("com.zendator.messaging.data.marshaller.SOAPXMLDSIMessageMarshaller")
    SOAPXML("com.zendator.messaging.data.marshaller.SOAPXMLDSIMessageMarshaller"),
    /**
     * The versioned marshaller keeps the _V_2_1 suffix in its class name, while the constant name
     * drops the extra underscores.
     */
    @XmlEnumValue("com.zendator.messaging.data.marshaller.SOAPXMLDSIMessageMarshaller_V_2_1")
    SOAPXML_V2_1("com.zendator.messaging.data.marshaller.SOAPXMLDSIMessageMarshaller_V_2_1"),
    @XmlEnumValue("com.zendator.messaging.data.marshaller.XSLTTemplateDSIMessageMarshaller")
    XSLTTEMPLATE("com.zendator.messaging.data.marshaller.XSLTTemplateDSIMessageMarshaller"),
    @XmlEnumValue("com.zendator.messaging.data.marshaller.FormDataDSIMessageMarshaller")
    FORM_DATA("com.zendator.messaging.data.marshaller.FormDataDSIMessageMarshaller"),
    @XmlEnumValue("com.zendator.messaging.data.marshaller.LegacyByteArrayDSIMessageMarshaller")
    LEGACY_BYTE_ARRAY("com.zendator.messaging.data.marshaller.LegacyByteArrayDSIMessageMarshaller"),
    @XmlEnumValue("com.zendator.messaging.data.marshaller.SerializationDSIMessageMarshaller")
    SERIALIZATION("com.zendator.messaging.data.marshaller.SerializationDSIMessageMarshaller"),
    @XmlEnumValue("com.zendator.messaging.data.marshaller.MailDSIMessageMarshaller")
    MAIL("com.zendator.messaging.data.marshaller.MailDSIMessageMarshaller"),
    @XmlEnumValue("com.zendator.idsewps.attachment.EWPSAttachmentMarshaller")
    EWPS_ATTACHMENT("com.zendator.idsewps.attachment.EWPSAttachmentMarshaller");

    private final String value;

    MarshallerClass(String v) {
        value = v;
    }

    /**
     * Returns the full class name, which is what appears in XML, not the constant's name.
     */
    public String value() {
        return value;
    }
}
