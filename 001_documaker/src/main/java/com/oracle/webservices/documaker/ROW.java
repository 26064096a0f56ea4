/*
 * Binds one ROW element: its VAR children and the required NUM attribute. NUM is a primitive int,
 * so a row built without setNUM reads 0. The test numbers its two LANES rows 1 and 2, and the
 * one-way test expects row 1's ID to reach IDS as LANES1.ID.
 */
package com.oracle.webservices.documaker;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One row of a ROWSET; NUM counts from 1.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "var"
})
@XmlRootElement(name = "ROW")
public class ROW {

    @XmlElement(name = "VAR")
    protected List<VAR> var;
    @XmlAttribute(name = "NUM", required = true)
    protected int num;

    /**
     * Gets the live list of VAR elements.
     */
    public List<VAR> getVAR() {
        if (var == null) {
            var = new ArrayList<VAR>();
        }
        return this.var;
    }

    public int getNUM() {
        return num;
    }

    public void setNUM(int value) {
        this.num = value;
    }
}
