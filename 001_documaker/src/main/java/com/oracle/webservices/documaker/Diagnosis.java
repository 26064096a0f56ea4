/*
 * Holds one Cause and Remedy text pair, used as a Diagnosis entry of an Error. JAXB binds the two
 * fields directly and writes Cause before Remedy, as propOrder requires.
 */
package com.oracle.webservices.documaker;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A cause of an error and its remedy.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Diagnosis", propOrder = {
    "cause",
    "remedy"
})
public class Diagnosis {

    // Either text stays null when its element is absent from the reply.
    @XmlElement(name = "Cause")
    protected String cause;
    @XmlElement(name = "Remedy")
    protected String remedy;

    public String getCause() {
        return cause;
    }

    public void setCause(String value) {
        this.cause = value;
    }

    public String getRemedy() {
        return remedy;
    }

    public void setRemedy(String value) {
        this.remedy = value;
    }
}
