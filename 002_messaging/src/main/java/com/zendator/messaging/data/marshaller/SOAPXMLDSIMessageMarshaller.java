package com.zendator.messaging.data.marshaller;

import com.zendator.messaging.data.DSIMessage;
import com.zendator.messaging.data.MsgVarEntry;
import com.zendator.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javanet.staxutils.IndentingXMLStreamWriter;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

/**
 * This class is an implementation of a marshaller class for DSIMessage XML
 * wrapped in a SOAP envelope.
 * 
 */
public class SOAPXMLDSIMessageMarshaller implements DSIMessageMarshaller {
    public static final String SOAPNS_PREFIX = "SOAP-ENV";
    public static final String ENVELOPE_TAG = "Envelope";
    public static final String BODY_TAG = "Body";

    public static final String SOAPNS_ATT = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String REQUEST_TAG = "request";
    public static final String RESULT_TAG = "result";
    public static final String DSI_TAG = "DSIMSG";
    public static final String DSI_VERSION_TAG = "VERSION";
    public static final String DSI_VERSION = "100.022.0";
    public static final String CTLBLOCK_TAG = "CTLBLOCK";
    protected static final String UNIQUEID_TAG = "UNIQUE_ID";
    protected static final String REQTYPE_TAG = "REQTYPE";
    protected static final String ATTACHMENT_TAG = "ATTACHMENT";
    protected static final String DELIMITER_TAG = "DELIMITER";
    protected static final String TYPE_ATT_TAG = "TYPE";
    protected static final String TYPE_TEXT = "TEXT";
    protected static final String TYPE_BINARY = "BINARY";
    protected static final String ROWSET_TAG = "ROWSET";
    protected static final String ROW_TAG = "ROW";
    protected static final String NUM_ATT_TAG = "NUM";
    protected static final String MSGVARS_TAG = "MSGVARS";
    protected static final String VAR_TAG = "VAR";
    protected static final String NAME_ATT_TAG = "NAME";
    // Factories
    private XMLOutputFactory _of;
    private XMLInputFactory _if;
    // Log
    private static Logger log = Logger.getLogger(
            SOAPXMLDSIMessageMarshaller.class.getName());
    // The hash that contains all the attachment types as read from the XML message
    protected HashMap _s_attachmentTypes = new HashMap();
    // Constants for writing XML
    private static final String INDENT = "    "; // 4 spaces
    private static final String EOL = "\n";
    // An empty string
    protected static final String EMPTY_STRING = "";
    private static final String objectTemplate = "";

    /**
     * Construct the marshaller
     */

    public SOAPXMLDSIMessageMarshaller() {
        _if = XMLInputFactory.newInstance();
        // Do not resolve external entities from incoming messages
        _if.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        _of = XMLOutputFactory.newInstance();
    }

    /**
     * This marshaller's description
     *
     * @return Description
     */

    public String getDescription() {
        return "Zendator XML marshaller";
    }

    /**
     * @return The object that this marshaller works on. For XML, this is
     *         String
     */

    public Object getObjectTemplate() {
        return EMPTY_STRING;
    }

    /**
     * Is this object an XML string
     *
     * @param obj The object to check
     * @return True if is an XML string, false otherwise
     */

    public boolean isType(Object obj) {
        boolean ret = false;

        if (obj instanceof String) {
            // Only strings beginning exactly with an XML declaration count. Leading whitespace, a
            // byte order mark, or XML without a declaration gives false. marshall output always
            // passes.
            ret = ((String) obj).startsWith("<?xml");
        }

        return ret;
    }

    /**
     * Marshall the DSIMessage into an XML string
     *
     * @param msg
     *                The DSIMessage to marshall
     * @return The XML representation of the message
     */

    public Object marshall(DSIMessage msg) {
        // mt 1 selects String output.
        return marshall(msg, 1);
    }

    /**
     * Marshall the DSIMessage into an XML string or byte array
     *
     * @param msg
     *                The DSIMessage to marshall
     * @param mt
     *                1 = String
     *                2 = byte[]
     * @return The XML representation of the message
     */
    private Object marshall(DSIMessage msg, int mt) {
        // Returns null if writing fails; the error is only logged. Any mt other than 1 selects
        // byte[] output.
        Object ret = null;
        XMLStreamWriter writer = null;
        IndentingXMLStreamWriter iwriter = null;
        StringWriter sw = null;
        ByteArrayOutputStream baos = null;

        try {
            if (mt == 1) {
                sw = new StringWriter(1024);
                writer = _of.createXMLStreamWriter(sw);
            } else {
                baos = new ByteArrayOutputStream();
                // Byte output is encoded as UTF-8, matching the declaration written below.
                writer = _of.createXMLStreamWriter(baos, "UTF-8");
            }

            // The wrapper adds newlines and four-space indents between elements. writer is
            // reassigned so every later call goes through the wrapper.
            iwriter = new IndentingXMLStreamWriter(writer);
            iwriter.setNewLine(EOL);
            iwriter.setIndent(INDENT);
            writer = iwriter;
            // UTF-8 is declared for String output as well. For mt 1, the actual encoding is fixed
            // by whoever turns the string into bytes.
            writer.writeStartDocument("UTF-8", "1.0");

            // SOAP message
            writer.setPrefix(SOAPNS_PREFIX, SOAPNS_ATT);
            // setPrefix has to come before this call so the envelope namespace is written with the
            // SOAP-ENV prefix. setPrefix does not write anything itself; writeNamespace below adds
            // the matching xmlns:SOAP-ENV declaration.
            writer.writeStartElement(SOAPNS_ATT, ENVELOPE_TAG);
            writer.writeNamespace(SOAPNS_PREFIX, SOAPNS_ATT);

            // SOAP body
            writer.writeStartElement(SOAPNS_ATT, BODY_TAG);

            // DSIMSG
            writer.writeStartElement(DSI_TAG);
            writer.writeAttribute(DSI_VERSION_TAG, DSI_VERSION);

            // CTLBLOCK
            writer.writeStartElement(CTLBLOCK_TAG);

            writer.writeStartElement(UNIQUEID_TAG);
            String uniqueID = msg.getUniqueID();

            // The element is written even when the ID is rejected, so UNIQUE_ID and REQTYPE always
            // appear first in CTLBLOCK.
            if (Util.isValidString(uniqueID)) {
                writer.writeCharacters(uniqueID);
            }

            writer.writeEndElement();
            writer.writeStartElement(REQTYPE_TAG);

            String reqType = msg.getRequestType();

            if (Util.isValidString(reqType)) {
                writer.writeCharacters(reqType);
            }

            writer.writeEndElement();

            // Add in the other properties
            Properties props = msg.getProperties();

            if ((props != null) && (props.size() > 0)) {
                String propert = null;
                String propertVal = null;
                final String PROPERT_PREFIX = "CTLBLOCK.";

                for (Iterator it = props.keySet().iterator();
                        it.hasNext();) {
                    propert = (String) it.next();

                    if (propert.startsWith(PROPERT_PREFIX)) {
                        propertVal = props.getProperty(propert);
                        // Only properties whose key starts with "CTLBLOCK." are written, with the
                        // prefix stripped: "CTLBLOCK.ABC" becomes element ABC. Element order
                        // follows the key set iteration, so it is not fixed.
                        writer.writeStartElement(propert.substring(PROPERT_PREFIX.length(),
                                propert.length()));

                        if (Util.isValidString(propertVal)) {
                            writer.writeCharacters(propertVal);
                        }

                        writer.writeEndElement();
                    }
                }
            }

            // Add the attachments
            String attachName;
            List attachNames = msg.getAllAttachmentNames();
            for (int i = 0; i < attachNames.size(); i++){
                attachName = (String) attachNames.get(i);

                writer.writeStartElement(ATTACHMENT_TAG);
                // Only the attachment name and type go into CTLBLOCK; attachment content is not
                // part of this XML.
                writer.writeAttribute(TYPE_ATT_TAG,
                        msg.isAttachmentBinaryType(attachName) ? TYPE_BINARY
                        : TYPE_TEXT);
                writer.writeStartElement(DELIMITER_TAG);
                writer.writeCharacters(attachName);
                writer.writeEndElement();

                writer.writeEndElement();
            }

            // Done with CTLBLOCK
            writer.writeEndElement();

            // Write out the message variables
            writer.writeStartElement(MSGVARS_TAG);

            // Write out name/value msgvars
            String varValue;
            List msgVars = msg.getEntries();
            int nb = msgVars.size();
            MsgVarEntry mve;

            for (int i = 0; i < nb; i++) {
                mve = (MsgVarEntry) msgVars.get(i);

                // Rowset entries are skipped here and written after all plain VARs from
                // getRowsetMsgVarNames. Inside MSGVARS, every VAR therefore precedes every ROWSET.
                if (!mve.isRowset()) {
                    writer.writeStartElement(VAR_TAG);
                    writer.writeAttribute(NAME_ATT_TAG, mve.getName());
                    varValue = mve.getValue();
                    // A null value becomes an empty element. Non-null values pass through
                    // getSafeXMLDataFor, so control characters become '?'.
                    writer.writeCharacters((varValue != null)
                            ? getSafeXMLDataFor(varValue)
                            : EMPTY_STRING);
                    writer.writeEndElement();
                }
            }

            // Write out the rowsets
            String rowsetName;
            List rowsetMsgVarNames = msg.getRowsetMsgVarNames();
            int nbRS = rowsetMsgVarNames.size();
            for (int i = 0; i < nbRS; i++) {
                rowsetName = (String) rowsetMsgVarNames.get(i);

                List rows = msg.getRowsetFor(rowsetName);
                writer.writeStartElement(ROWSET_TAG);
                writer.writeAttribute(NAME_ATT_TAG, rowsetName);

                Map row;
                // A rowset whose row list is null still produces an empty ROWSET element.
                for (int j = 0, nbr = ((rows != null) ? rows.size() : 0);
                        j < nbr; j++) {
                    // Get row
                    row = (Map) rows.get(j);

                    writer.writeStartElement(ROW_TAG);
                    // NUM is 1-based: the first row (j = 0) is written as NUM="1".
                    writer.writeAttribute(NUM_ATT_TAG, "" + (j + 1));

                    String varsValue = null;

                    for (Iterator rit = row.entrySet().iterator();
                            rit.hasNext();) {
                        Map.Entry mapEntry = (Map.Entry) rit.next();
                        writer.writeStartElement(VAR_TAG);
                        writer.writeAttribute(NAME_ATT_TAG,
                                (String) mapEntry.getKey());
                        varsValue = (String) mapEntry.getValue();
                        writer.writeCharacters((varsValue != null)
                                ? getSafeXMLDataFor(varsValue)
                                : EMPTY_STRING);
                        writer.writeEndElement();
                    }

                    writer.writeEndElement();
                }

                writer.writeEndElement();
            }

            // Done with MSGVARS
            writer.writeEndElement();

            // Done with DSIMSG
            writer.writeEndElement();

            // Done with SOAP body
            writer.writeEndElement();

            // Done with SOAP message
            writer.writeEndElement();

            // Done with document
            writer.writeEndDocument();

            // Flush and close
            writer.flush();
            writer.close();

            // The result is read only after flush and close, so nothing stays buffered in the
            // writer.
            if (mt == 1) {
                ret = sw.toString();
            } else {
                ret = baos.toByteArray();
            }
        } catch (XMLStreamException xse) {
            log.error(Util.stackTrace(xse));
        }

        return ret;
    }

    /**
     * Take an xml string and unmarshall it into a DSIMessage object
     *
     * @param dataObject
     *                   The object to unmarshall. Can be a well formed XML
     *                   string.
     * @param msg
     *                   The message to unmarshall into
     */

    public void unmarshall(Object dataObject, DSIMessage msg) {
        // Declare variables here
        XMLStreamReader reader = null;
        int eventType;
        String localName;
        String name;
        String value;


        String props = null;
        final String PROPERT_PREFIX = "CTLBLOCK.";
        String attachName = null;
        String attachType = null;
        String msgVarRecID = null;
        String rowsetName;
        // The attachment map is instance state. Each call discards the names and types recorded by
        // the previous unmarshall, so getAttachmentTypes reflects only the latest message.
        _s_attachmentTypes.clear();

        // dataObject is cast to String. Any other type throws ClassCastException, which is not
        // caught here; msg is not yet touched at that point.
        try {
            // Get a reader
            reader = _if.createXMLStreamReader(new StringReader((String) dataObject));

            // Loop over next tags
            for (eventType = reader.next(); eventType != XMLStreamConstants.END_DOCUMENT;
                    eventType = reader.next()) {
                if (eventType == XMLStreamConstants.START_ELEMENT) {
                    localName = reader.getLocalName();

                    if (Util.isValidString(localName)) {
                        // Elements are matched by local name only, and namespaces are ignored.
                        // Envelope, Body and DSIMSG are passed over, so a bare DSIMSG without the
                        // SOAP wrapper is read the same way. Only CTLBLOCK and MSGVARS are read.
                        if (localName.compareTo(CTLBLOCK_TAG) == 0) {
                            // Loop over the next inner tags in CTLBLOCK tag
                            for (eventType = reader.next();
                                    eventType != XMLStreamConstants.END_ELEMENT;
                                    eventType = reader.next()) {
                                // Each inner loop ends at the first END_ELEMENT it reaches. That
                                // is the closing CTLBLOCK tag only because getElementText, and the
                                // ATTACHMENT loop below, consume each child's end tag before
                                // control returns here.
                                if ((eventType == XMLStreamConstants.START_ELEMENT) ||
                                        (eventType == XMLStreamConstants.END_ELEMENT) ||
                                        (eventType == XMLStreamConstants.ENTITY_REFERENCE)) {
                                    localName = reader.getLocalName();

                                    if (Util.isValidString(localName)) {
                                        if (localName.compareTo(UNIQUEID_TAG) == 0) {
                                            // Get the UID
                                            value = reader.getElementText();
                                            // UNIQUE_ID is always set once the element is seen.
                                            // Rejected or empty text sets "" rather than keeping
                                            // the earlier value.
                                            msg.setUniqueID(Util.isValidString(
                                                    value) ? value
                                                    : EMPTY_STRING);
                                        } else if (localName.compareTo(REQTYPE_TAG) == 0) {
                                            // Get the request type
                                            value = reader.getElementText();
                                            msg.setRequestType(Util.isValidString(
                                                    value) ? value
                                                    : EMPTY_STRING);
                                        } else if (localName.compareTo(ATTACHMENT_TAG) == 0) {
                                            // Get the type attribute
                                            attachType = reader.getAttributeValue(null,
                                                    TYPE_ATT_TAG);

                                            // Loop over the next inner tags in ATTACHMENT tag
                                            for (eventType = reader.next();
                                                    eventType != XMLStreamConstants.END_ELEMENT;
                                                    eventType = reader.next()) {
                                                if ((eventType == XMLStreamConstants.START_ELEMENT) ||
                                                        (eventType == XMLStreamConstants.END_ELEMENT) ||
                                                        (eventType == XMLStreamConstants.ENTITY_REFERENCE)) {
                                                    localName = reader.getLocalName();

                                                    // Only DELIMITER children count. Their text is the
                                                    // attachment name, paired with the TYPE read from
                                                    // the enclosing ATTACHMENT. A later attachment with
                                                    // the same name replaces the earlier type.
                                                    if (Util.isValidString(
                                                            localName) &&
                                                        (localName.compareTo(DELIMITER_TAG) == 0)) {
                                                        // Get attachment name
                                                        attachName = reader.getElementText();

                                                        // Save attachment name and type
                                                        _s_attachmentTypes.put(attachName,
                                                                attachType);
                                                    }
                                                }
                                            }
                                        } else if (localName.compareTo("USERID") == 0) {
                                            // Not stored, but its text and end tag are read so that
                                            // the end tag does not end the CTLBLOCK loop.
                                            reader.getElementText();
                                        } else if (localName.compareTo(ATTACHMENT_TAG) != 0) {
                                            // Get the other properties
                                            value = reader.getElementText();
                                            props = Util.isValidString(value)
                                                            ? value
                                                            : EMPTY_STRING;
                                            // The prefix is restored here, reversing marshall.
                                            // Element ABC becomes property "CTLBLOCK.ABC", which
                                            // marshall writes back as ABC. USERID and ATTACHMENT
                                            // elements are not stored as properties.
                                            msg.setProperty(PROPERT_PREFIX +
                                                    localName, props);
                                        }
                                    }
                                }
                            }
                        } else if (localName.compareTo(MSGVARS_TAG) == 0) {
                            // Loop over the next inner tags in MSGVARS tag
                            for (eventType = reader.next();
                                    eventType != XMLStreamConstants.END_ELEMENT;
                                    eventType = reader.next()) {
                                if ((eventType == XMLStreamConstants.START_ELEMENT) ||
                                        (eventType == XMLStreamConstants.END_ELEMENT) ||
                                        (eventType == XMLStreamConstants.ENTITY_REFERENCE)) {
                                    localName = reader.getLocalName();

                                    if (Util.isValidString(localName)) {
                                        // A VAR without a NAME attribute passes a null name to
                                        // setMsgVar.
                                        if (localName.compareTo(VAR_TAG) == 0) {
                                            // Get the name attribute
                                            name = reader.getAttributeValue(null,
                                                    NAME_ATT_TAG);

                                            // Get the value
                                            value = reader.getElementText();
                                            // Text that Util.isValidString rejects is stored as an
                                            // empty string, so the variable is always set.
                                            value = Util.isValidString(value)
                                                    ? value : EMPTY_STRING;

                                            // Set the message variable
                                            msg.setMsgVar(name, value);
                                        } else if (localName.compareTo(ROWSET_TAG) == 0) {
                                            // Get the name of the rowset
                                            rowsetName = reader.getAttributeValue(null,
                                                    NAME_ATT_TAG);

                                            // Loop over the next inner tags in ROWSET tag
                                            for (eventType = reader.next();
                                                    eventType != XMLStreamConstants.END_ELEMENT;
                                                    eventType = reader.next()) {
                                                if ((eventType == XMLStreamConstants.START_ELEMENT) ||
                                                        (eventType == XMLStreamConstants.END_ELEMENT) ||
                                                        (eventType == XMLStreamConstants.ENTITY_REFERENCE)) {
                                                    localName = reader.getLocalName();

                                                    if (Util.isValidString(
                                                            localName)) {
                                                        // Each ROW gets a fresh record from addMsgRec, and
                                                        // its VARs go into that record. The NUM attribute is
                                                        // not read, so rows are added in document order.
                                                        if (localName.compareTo(ROW_TAG) == 0) {
                                                            // Create a new row for the rowset
                                                            msgVarRecID = msg.addMsgRec(rowsetName);

                                                            // Loop over the next inner tags in ROW tag
                                                            for (eventType = reader.next();
                                                                    eventType != XMLStreamConstants.END_ELEMENT;
                                                                    eventType = reader.next()) {
                                                                if ((eventType == XMLStreamConstants.START_ELEMENT) ||
                                                                        (eventType == XMLStreamConstants.END_ELEMENT) ||
                                                                        (eventType == XMLStreamConstants.ENTITY_REFERENCE)) {
                                                                    localName = reader.getLocalName();

                                                                    if (Util.isValidString(
                                                                            localName) &&
                                                                        (localName.compareTo(VAR_TAG) == 0)) {
                                                                        // Get the var name
                                                                        name = reader.getAttributeValue(null,
                                                                                NAME_ATT_TAG);

                                                                        // Get the var value
                                                                        value = reader.getElementText();
                                                                        value = Util.isValidString(value)
                                                                                ? value
                                                                                : EMPTY_STRING;

                                                                        // Add the var to the row
                                                                        msg.addToMsgRec(msgVarRecID,
                                                                                name,
                                                                                value);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (XMLStreamException xse) {
            log.error("Unable to unmarshall (" + (String) dataObject + ")");
            log.error(Util.stackTrace(xse));
            // A parse failure logs the whole input and marks msg invalid. Values read before the
            // error stay set on msg.
            msg.setValid(false);
        } finally {
            // Failures from close are ignored so they cannot replace the outcome of the parse.
            if (reader != null) {
                try {
                    reader.close();
                } catch (XMLStreamException xse) {
                }
            }

            reader = null;
        }
    }

    /**
     * Create an xml element for the rowset
     *
     * @param msg
     *             Get the rowset from here
     * @param rsName
     *             The name of the rowset
     * @return The xml for the rowset
     */
    public byte[] getRowsetXMLFor(DSIMessage msg, String rsName) {
        byte[] returnValue = null;

        try {
            XMLStreamWriter writer = null;
            ByteArrayOutputStream baos = null;

            // Get the rowset values
            List rowsetVals = msg.getRowsetFor(rsName);

            // No rowset values, nothing to write
            if ((rowsetVals == null) || (rowsetVals.size() <= 0)) {
                // A missing or empty rowset returns null rather than a document with an empty
                // ROWSET.
                return null;
            }

            // Start writing
            baos = new ByteArrayOutputStream();
            // This output is not indented and not wrapped in DSIMSG or SOAP; the document holds
            // just the one ROWSET.
            writer = _of.createXMLStreamWriter(baos);
            writer.writeStartDocument();
            writer.writeStartElement(ROWSET_TAG);
            writer.writeAttribute(NAME_ATT_TAG, rsName);

            Map rowValue;
            Map.Entry valuePair;

            for (int i = 0; (rowsetVals != null) && (i < rowsetVals.size());
                    i++) {
                writer.writeStartElement(ROW_TAG);
                writer.writeAttribute(NUM_ATT_TAG, String.valueOf(i + 1));

                rowValue = (Map) rowsetVals.get(i);

                for (Iterator rit = rowValue.entrySet().iterator();
                        rit.hasNext();) {
                    valuePair = (Map.Entry) rit.next();
                    writer.writeStartElement(VAR_TAG);
                    writer.writeAttribute(NAME_ATT_TAG,
                            (String) valuePair.getKey());
                    // Values are written as stored, without the getSafeXMLDataFor replacement that
                    // marshall applies; a null value, as there, becomes an empty element.
                    writer.writeCharacters((valuePair.getValue() != null)
                            ? (String) valuePair.getValue() : EMPTY_STRING);
                    writer.writeEndElement();
                }

                // End the row
                writer.writeEndElement();
            }

            // Done with the rowset
            writer.writeEndElement();

            // Done with the document
            writer.writeEndDocument();

            writer.flush();
            writer.close();

            returnValue = baos.toByteArray();
        } catch (Exception e) {
            // Any exception, including a key or value that is not a String, is logged and yields
            // null.
            log.error(Util.stackTrace(e));
        }

        return returnValue;
    }

    /**
     * Return a byte[] for the entire DSIMessage
     *
     * @param msg
     *             Get this to a byte[] representation
     * @return the byte[] representation of the entire DSI xml
     */
    public byte[] getDSIMessageXML(DSIMessage msg) {
        byte[] retVal = null;

        try {
            // mt 2 selects UTF-8 bytes. The result is null when marshalling fails.
            retVal = (byte[]) marshall(msg, 2);
        } catch (Exception e) {
            log.error(Util.stackTrace(e));
        }

        return retVal;
    }

    /**
     * Return XML safe data
     *
     * @param value
     *              The data to make safe for XML
     * @return The safe value
     */
    protected String getSafeXMLDataFor(String value) {
        // Scanning first lets the common case return the same string without copying. The byte
        // conversion below runs only when a rejected control character is found.
        boolean isOK = true;

        // If there are invalid characters insert a question mark in their place.
        // Characters below 32 (Space) are replaced, with the exceptions
        // 9, 10 and 13 which correspond to TAB, LF and CR respectively
        for (int j = 0; j < value.length(); j++) {
            // The characters rejected are 0-8, 11, 12 and 14-31. TAB (9), LF (10) and CR (13) are
            // kept, matching the control characters XML 1.0 allows.
            if ((value.charAt(j) <= 8) ||
                    ((value.charAt(j) >= 11) && (value.charAt(j) < 32) &&
                    (value.charAt(j) != 13))) {
                isOK = false;

                break;
            }
        }

        if (isOK) {
            return value;
        } else {
            byte[] strBytes = null;

            try {
                strBytes = value.getBytes("UTF-8");
            } catch (UnsupportedEncodingException uee) {
                strBytes = value.getBytes();
            }

            // Replace the invalid control characters in place; bytes are
            // signed, so every UTF-8 byte of a character above 127 is negative and kept
            for (int k = 0; k < strBytes.length; k++) {
                if (((strBytes[k] >= 0) && (strBytes[k] <= 8)) ||
                        ((strBytes[k] >= 11) && (strBytes[k] < 32) &&
                        (strBytes[k] != 10) && (strBytes[k] != 13))) {
                    strBytes[k] = '?';
                }
            }

            String retVal = null;

            try {
                retVal = new String(strBytes, "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                retVal = new String(strBytes);
            }

            return retVal;
        }
    }

    /**
     * Returns the live map filled by the last unmarshall. It is keyed by DELIMITER text, and each
     * value is the raw TYPE attribute, or null when the attribute is missing.
     */
    Map getAttachmentTypes() {
        return _s_attachmentTypes;
    }
}
