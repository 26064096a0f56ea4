/*
 * Lists the cipher spec names accepted for mq.ssl.cipherspec. Each constant carries its own name
 * as its XML text, so name() and value() agree for every one. JAXB maps element text to a constant
 * through the XmlEnumValue strings.
 */
package com.oracle.webservices.documaker;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The IBM MQ CipherSpec names that map to an SSL cipher suite.
 */
@XmlType(name = "MQSSLCipherspec")
@XmlEnum
public enum MQSSLCipherspec {

    @XmlEnumValue("DES_SHA_EXPORT")
    DES_SHA_EXPORT("DES_SHA_EXPORT"),
    @XmlEnumValue("DES_SHA_EXPORT1024")
    DES_SHA_EXPORT1024("DES_SHA_EXPORT1024"),
    @XmlEnumValue("NULL_MD5")
    NULL_MD5("NULL_MD5"),
    @XmlEnumValue("NULL_SHA")
    NULL_SHA("NULL_SHA"),
    @XmlEnumValue("RC2_MD5_EXPORT")
    RC2_MD5_EXPORT("RC2_MD5_EXPORT"),
    @XmlEnumValue("RC4_56_SHA_EXPORT1024")
    RC4_56_SHA_EXPORT1024("RC4_56_SHA_EXPORT1024"),
    @XmlEnumValue("RC4_MD5_US")
    RC4_MD5_US("RC4_MD5_US"),
    @XmlEnumValue("RC4_MD5_EXPORT")
    RC4_MD5_EXPORT("RC4_MD5_EXPORT"),
    @XmlEnumValue("RC4_SHA_US")
    RC4_SHA_US("RC4_SHA_US"),
    @XmlEnumValue("TRIPLE_DES_SHA_US")
    TRIPLE_DES_SHA_US("TRIPLE_DES_SHA_US");

    private final String value;

    MQSSLCipherspec(String v) {
        value = v;
    }

    /**
     * Returns the string written to and read from XML, identical to the constant's name for all
     * ten.
     */
    public String value() {
        return value;
    }
}
