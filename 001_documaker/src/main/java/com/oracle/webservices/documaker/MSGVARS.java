package com.oracle.webservices.documaker;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The variables and rowsets of a DSIMSG.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "var",
    "rowset"
})
@XmlRootElement(name = "MSGVARS")
public class MSGVARS {

    @XmlElement(name = "VAR")
    protected List<VAR> var;
    @XmlElement(name = "ROWSET")
    protected List<ROWSET> rowset;

    /**
     * Gets the live list of VAR elements.
     */
    public List<VAR> getVAR() {
        if (var == null) {
            var = new ArrayList<VAR>();
        }
        return this.var;
    }

    /**
     * Gets the live list of ROWSET elements.
     */
    public List<ROWSET> getROWSET() {
        if (rowset == null) {
            rowset = new ArrayList<ROWSET>();
        }
        return this.rowset;
    }
}
