package com.oracle.webservices.documaker;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This is the root element for doCallIDSOneWay. Unlike DoCallIDSRequest it has no timeoutMillis
 * element, and the operation is one-way, so no response or fault comes back. DSIMSG is written
 * before Properties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "dsimsg",
    "properties"
})
@XmlRootElement(name = "DoCallIDSOneWayRequest")
public class DoCallIDSOneWayRequest {

    @XmlElement(name = "DSIMSG", required = true)
    protected DSIMSG dsimsg;
    // Properties is optional and may stay null, in which case it is left out of the XML.
    @XmlElement(name = "Properties")
    protected Properties properties;
    // schemaVersion is written as an XML attribute, not an element, and the schema requires it.
    @XmlAttribute(name = "schemaVersion", required = true)
    protected String schemaVersion;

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
