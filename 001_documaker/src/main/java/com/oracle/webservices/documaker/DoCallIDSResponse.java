package com.oracle.webservices.documaker;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This is the reply to doCallIDS. The schema requires both DSIMSG and Results, written in that
 * order, plus the schemaVersion attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "dsimsg",
    "results"
})
@XmlRootElement(name = "DoCallIDSResponse")
public class DoCallIDSResponse {

    @XmlElement(name = "DSIMSG", required = true)
    protected DSIMSG dsimsg;
    // Results is marked required, but a null value is not rejected when read or set here, so check
    // it before use.
    @XmlElement(name = "Results", required = true)
    protected Results results;
    // schemaVersion is read from an attribute, not a child element.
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
     * Gets the value of the results property.
     * 
     * @return
     *     possible object is
     *     {@link Results }
     *     
     */
    public Results getResults() {
        return results;
    }

    /**
     * Sets the value of the results property.
     * 
     * @param value
     *     allowed object is
     *     {@link Results }
     *     
     */
    public void setResults(Results value) {
        this.results = value;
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
