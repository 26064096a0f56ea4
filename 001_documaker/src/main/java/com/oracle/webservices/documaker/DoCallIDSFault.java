package com.oracle.webservices.documaker;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This is the detail element carried by DoCallIDSFault_Exception. Fields are bound directly and
 * written faultInfo first, then message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DoCallIDSFault", propOrder = {
    "faultInfo",
    "message"
})
public class DoCallIDSFault {

    // The schema marks both elements as required, but the setters take any value, null included.
    @XmlElement(required = true)
    protected String faultInfo;
    @XmlElement(required = true)
    protected String message;

    /**
     * Gets the value of the faultInfo property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFaultInfo() {
        return faultInfo;
    }

    /**
     * Sets the value of the faultInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFaultInfo(String value) {
        this.faultInfo = value;
    }

    /**
     * Gets the value of the message property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the value of the message property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMessage(String value) {
        this.message = value;
    }

}
