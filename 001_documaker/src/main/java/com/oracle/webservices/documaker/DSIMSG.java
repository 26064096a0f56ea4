package com.oracle.webservices.documaker;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The message sent to IDS and returned from it: its variables and rowsets, and its attachments.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "msgvars",
    "attachment"
})
@XmlRootElement(name = "DSIMSG")
public class DSIMSG {

    @XmlElement(name = "MSGVARS")
    protected MSGVARS msgvars;
    @XmlElement(name = "Attachment")
    protected List<Attachment> attachment;

    public MSGVARS getMSGVARS() {
        return msgvars;
    }

    public void setMSGVARS(MSGVARS value) {
        this.msgvars = value;
    }

    /**
     * Gets the live list of Attachment elements.
     */
    public List<Attachment> getAttachment() {
        if (attachment == null) {
            attachment = new ArrayList<Attachment>();
        }
        return this.attachment;
    }
}
