/*
 * Carries one error entry of a reply: four plain text fields plus any number of Diagnosis entries.
 * JAXB reads and writes the fields directly, in the order code, severity, category, description,
 * diagnosis. The integration test expects code DM12010, severity Error, category Request and one
 * Diagnosis when REQTYPE is missing.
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
 * One error of a reply: its code and what errors.xml says of it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "code",
    "severity",
    "category",
    "description",
    "diagnosis"
})
@XmlRootElement(name = "Error")
public class Error {

    @XmlElement(name = "Code")
    protected String code;
    // Severity and Category are free strings, not enums, so any text from the lookup passes
    // through unchanged.
    @XmlElement(name = "Severity")
    protected String severity;
    @XmlElement(name = "Category")
    protected String category;
    @XmlElement(name = "Description")
    protected String description;
    @XmlElement(name = "Diagnosis")
    protected List<Diagnosis> diagnosis;

    public String getCode() {
        return code;
    }

    public void setCode(String value) {
        this.code = value;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String value) {
        this.severity = value;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String value) {
        this.category = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the live list of Diagnosis elements.
     */
    public List<Diagnosis> getDiagnosis() {
        // Created on first access, so callers can add to it without a null check; an absent list
        // and an empty one read the same.
        if (diagnosis == null) {
            diagnosis = new ArrayList<Diagnosis>();
        }
        return this.diagnosis;
    }
}
