package com.oracle.webservices.documaker;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This is the root element for doCallIDS. Elements are written in a fixed order: timeoutMillis,
 * then DSIMSG, then Properties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "timeoutMillis",
    "dsimsg",
    "properties"
})
@XmlRootElement(name = "DoCallIDSRequest")
public class DoCallIDSRequest {

    // The default value of 30000 applies only when an empty element is read. A new Java object
    // holds 0, and an int is always written, so a new request sends 0 unless setTimeoutMillis is
    // called.
    @XmlElement(defaultValue = "30000")
    protected int timeoutMillis;
    @XmlElement(name = "DSIMSG", required = true)
    protected DSIMSG dsimsg;
    // Properties is optional and may stay null, in which case it is left out of the XML.
    @XmlElement(name = "Properties")
    protected Properties properties;
    // schemaVersion is written as an attribute, and the schema requires it.
    @XmlAttribute(name = "schemaVersion", required = true)
    protected String schemaVersion;

    /**
     * Gets the value of the timeoutMillis property.
     * 
     */
    public int getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * Sets the value of the timeoutMillis property.
     * 
     */
    public void setTimeoutMillis(int value) {
        this.timeoutMillis = value;
    }

    /**
     * Gets the value of the dsimsg property.
     * 
     * @return
     *     possible object is
     *     {@link DSIMSG }
     *     
     */
    public DSIMSG getDSIMSG() {
        return dsimsg;
    }

    /**
     * Sets the value of the dsimsg property.
     * 
     * @param value
     *     allowed object is
     *     {@link DSIMSG }
     *     
     */
    public void setDSIMSG(DSIMSG value) {
        this.dsimsg = value;
    }

    /**
     * Gets the value of the properties property.
     * 
     * @return
     *     possible object is
     *     {@link Properties }
     *     
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Sets the value of the properties property.
     * 
     * @param value
     *     allowed object is
     *     {@link Properties }
     *     
     */
    public void setProperties(Properties value) {
        this.properties = value;
    }

    /**
     * Gets the value of the schemaVersion property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSchemaVersion() {
        return schemaVersion;
    }

    /**
     * Sets the value of the schemaVersion property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSchemaVersion(String value) {
        this.schemaVersion = value;
    }

}
