/*
 * Converts DSIMessage objects to SOAP-wrapped XML text and back. Marshalling reuses one DOM
 * template built in the constructor. Each public call detaches the document's children and
 * reattaches the part of the template it needs. It then fills in control block children, VAR
 * entries, ROWSET entries and ATTACHMENT descriptors from the message, serializes the document
 * with a Transformer, and calls cleanupGetElements to strip the filled content so the template is
 * empty again. Unmarshalling parses the text, finds the first DSIMSG element, copies its control
 * block, variables, rowsets and attachment types into the target message, and then clears the
 * parse state. Both directions keep their working state, including the current message, in
 * instance fields.
 */
package com.zendator.messaging.data.marshaller;

import com.zendator.messaging.data.DSIMessage;
import com.zendator.messaging.data.MsgVarEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SOAPXMLDSIMessageMarshaller_V_2_1 implements DSIMessageMarshaller {

    /**
     * Holds one name/value pair read from a VAR element or a control block child while
     * unmarshalling; the value is never null because callers substitute EMPTY_STRING for a missing
     * text node.
     */
    private static class Entry {
        public Entry(String name, String value) {
            _name = name;
            _value = value;
        }

        public String getName() {
            return _name;
        }

        public String getValue() {
            return _value;
        }

        private String _name, _value;
    }

    public static final String SOAPENV_TAG = "SOAP-ENV:Envelope";

    public static final String SOAPNS_ATT_TAG = "xmlns:SOAP-ENV";

    public static final String SOAPNS_ATT = "http://schemas.xmlsoap.org/soap/envelope/";

    public static final String SOAPBODY_TAG = "SOAP-ENV:Body";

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

    protected static final String ONE_ENTITY = "&#1;";

    protected static final String EMPTY_STRING = "";

    /**
     * Written in place of every character that DO_REPLACE_CHAR marks, so control characters such
     * as 0x01 come out as '?'.
     */
    protected static final char SAFEXML_REPLACEMENT_CHAR = '?';

    // Marks which control characters get replaced before being written as XML text.
    // Tab, line feed and carriage return are kept; the last entry covers space and above.

    protected static final boolean[] DO_REPLACE_CHAR = { true, true, true, true, true, true, true, true, true, false, false, // 0-10
            true, true, false, // 11-13
            true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, // 14-31
            false, }; // 32 (space) and above

    /**
     * Index of the last table entry (32, the space character); getSafeXMLDataFor clamps every
     * character code to it, so any code at or above 32 reads that entry and is kept.
     */
    protected static final int DRC_MAX = (DO_REPLACE_CHAR.length - 1);

    private TransformerFactory _tFactory;
    private DocumentBuilderFactory _dFactory;
    private DocumentBuilder _docBuilder;

    /**
     * Outgoing document that owns every template element below; the elements are created once and
     * moved in and out of it rather than rebuilt on each call.
     */
    protected Document _g_doc;

    /**
     * Template elements for the outgoing message; the constructor links them into a tree, and
     * later calls only change their content and where they are attached.
     */
    protected Element _g_soapEnvElement, _g_soapBodyElement, _g_rootElement, _g_ctlBlockElement, _g_requestTypeElement,
            _g_uniqueIDElement, _g_msgVarsElement;

    /**
     * Document parsed by the current unmarshall call; cleanupSetElements sets it back to null.
     */
    protected Document _s_doc;

    protected Element _s_soapEnvElement, _s_soapBodyElement, _s_rootElement, _s_ctlBlockElement, _s_requestTypeElement,
            _s_uniqueIDElement, _s_msgVarsElement;

    /**
     * Maps each attachment's DELIMITER text to its TYPE attribute as read by
     * unmarshallAttachmentElements; on a repeated delimiter the later element wins, because
     * HashMap.put replaces the earlier value.
     */
    protected HashMap _s_attachmentTypes = new HashMap();

    protected DSIMessage _message;

    private static final String objectTemplate = "";
    /**
     * Records the control block elements that marshallProperties creates, so that
     * removeAllProperties can detach exactly those and leave REQTYPE and UNIQUE_ID in place.
     */
    private ArrayList ctlBlockElements = new ArrayList();

    /**
     * Builds the skeleton Envelope > Body > DSIMSG > (CTLBLOCK > (REQTYPE, UNIQUE_ID), MSGVARS)
     * without attaching it to _g_doc; each marshalling method attaches the part it needs.
     * Exceptions are only printed, which leaves the later element fields null.
     */
    public SOAPXMLDSIMessageMarshaller_V_2_1() {
        _g_doc = getDocumentBuilder().newDocument();

        try {
            _g_soapEnvElement = _g_doc.createElement(SOAPENV_TAG);
            _g_soapEnvElement.setAttribute(SOAPNS_ATT_TAG, SOAPNS_ATT);

            _g_soapBodyElement = _g_doc.createElement(SOAPBODY_TAG);
            _g_soapEnvElement.appendChild(_g_soapBodyElement);

            _g_rootElement = _g_doc.createElement(DSI_TAG);
            _g_rootElement.setAttribute(DSI_VERSION_TAG, DSI_VERSION);
            _g_soapBodyElement.appendChild(_g_rootElement);

            _g_ctlBlockElement = _g_doc.createElement(CTLBLOCK_TAG);
            _g_rootElement.appendChild(_g_ctlBlockElement);

            _g_requestTypeElement = _g_doc.createElement(REQTYPE_TAG);
            _g_ctlBlockElement.appendChild(_g_requestTypeElement);

            _g_uniqueIDElement = _g_doc.createElement(UNIQUEID_TAG);
            _g_ctlBlockElement.appendChild(_g_uniqueIDElement);

            _g_msgVarsElement = _g_doc.createElement(MSGVARS_TAG);
            _g_rootElement.appendChild(_g_msgVarsElement);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @see com.zendator.messaging.data.marshaller.DSIMessageMarshaller#getDescription()
     */
    public String getDescription() {
        return "Zendator XML marshaller";
    }

    /**
     * @see com.zendator.messaging.data.marshaller.DSIMessageMarshaller#getObjectTemplate()
     */
    public Object getObjectTemplate() {
        return objectTemplate;
    }

    /**
     * @see com.zendator.messaging.data.marshaller.DSIMessageMarshaller#isType(java.lang.Object)
     */
    public boolean isType(Object marshalledObject) {
        // Accepts only String input whose text starts with an XML declaration; leading whitespace
        // or a missing declaration gives false.
        return (marshalledObject instanceof String && ((String) marshalledObject).startsWith("<?xml"));
    }

    /**
     * @see com.zendator.messaging.data.marshaller.DSIMessageMarshaller#marshall(com.zendator.messaging.data.DSIMessage)
     */
    public Object marshall(DSIMessage message) {
        // getDSIMessageXML and getRowsetXMLFor attach other nodes directly to the document, so the
        // old top node must be removed before the envelope goes back in.
        removeGDocChildren();
        // Each appendChild returns its argument, so this chain rebuilds Envelope > Body > DSIMSG.
        // The DSIMSG element has to be appended under the body again because getDSIMessageXML
        // moves it directly under the document, which detaches it from the body.
        _g_doc.appendChild(_g_soapEnvElement).appendChild(_g_soapBodyElement).appendChild(_g_rootElement);

        _message = message;
        // Returns null if building or serializing fails, since getXMLText catches the exception.
        String retVal = getXMLText();
        // Strips the filled-in text, variables, attachments and properties so the next marshall
        // starts from the empty template.
        cleanupGetElements();
        return retVal;
    }

    /**
     * @see com.zendator.messaging.data.marshaller.DSIMessageMarshaller#unmarshall(java.lang.Object,
     *      com.zendator.messaging.data.DSIMessage)
     */
    public void unmarshall(Object marshalledObject, DSIMessage targetMessage) {
        // The unmarshall helpers write through this field, so it must be set before setXMLText
        // runs.
        _message = targetMessage;

        try {
            // A non-String argument throws ClassCastException here, which the catch below turns
            // into an invalid message, the same as a parse failure.
            setXMLText((String) marshalledObject);
        } catch (Exception e) {
            _message.setValid(false);
            e.printStackTrace();
        }

        // Runs whether parsing succeeded or not, so no parse state outlives the call.
        cleanupSetElements();
    }

    /**
     * Produces a stand-alone document whose root is the ROWSET element for rsName, with no
     * envelope or DSIMSG wrapper. Any exception yields null instead of bytes.
     */
    public byte[] getRowsetXMLFor(DSIMessage message, String rsName) {
        byte[] retVal;

        try {
            _message = message;
            removeGDocChildren();
            // Passing the document itself as the target makes the new ROWSET element the document
            // element.
            marshallRowset(rsName, _g_doc);
            retVal = getBytesForDoc();
            cleanupGetElements();
        } catch (Exception e) {
            retVal = null;
        }

        return retVal;
    }

    /**
     * Serializes only the DSIMSG subtree, without the SOAP envelope, as UTF-8 bytes. It fills the
     * template in the same order as buildMarshalledDoc, and the finally block empties the template
     * even when a step throws.
     */
    public byte[] getDSIMessageXML(DSIMessage message) {
        byte[] retVal;

        try {
            _message = message;

            removeGDocChildren();
            // Attaching the root directly to the document detaches it from the SOAP body; marshall
            // reattaches it there on its next call.
            _g_doc.appendChild(_g_rootElement);

            marshallRequestType();
            marshallUniqueID();
            marshallProperties(message.getProperties());
            marshallNonRowsetMsgVars();
            marshallRowsetMsgVars();
            marshallAttachmentElements();

            retVal = getBytesForDoc();
        } catch (Exception e) {
            retVal = null;
        } finally {
            cleanupGetElements();
        }

        return retVal;
    }

    /**
     * Detaches whatever node is currently at the top, so the next attach does not give the
     * document a second element child.
     */
    protected void removeGDocChildren() {
        while (_g_doc.hasChildNodes()) {
            _g_doc.removeChild(_g_doc.getFirstChild());
        }
    }

    /**
     * Serializes _g_doc with four-space indentation and returns the raw UTF-8 bytes. The indent
     * amount is set under both the Xalan and the XSLT property names, so either transformer
     * flavour applies it.
     */
    protected byte[] getBytesForDoc() throws Exception {
        Transformer transformer = getTransformerFactory().newTransformer();
        Properties props = new Properties();
        props.put("method", "xml");
        props.put("indent", "yes");
        props.put("{http://xml.apache.org/xalan}indent-amount", "4");
        props.put("{http://xml.apache.org/xslt}indent-amount", "4");
        props.put("encoding", "UTF-8");
        transformer.setOutputProperties(props);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(_g_doc), new StreamResult(bos));
        bos.close();
        return bos.toByteArray();
    }

    /**
     * Returns null and prints the stack trace when building or serialization throws.
     */
    protected String getXMLText() {
        try {
            buildMarshalledDoc();
            return outputXML(_g_doc);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The order decides element order in the output: REQTYPE and UNIQUE_ID are reappended to the
     * end of the control block first, then property elements, then attachment descriptors; in
     * MSGVARS, plain VARs come before ROWSETs.
     */
    protected void buildMarshalledDoc() throws Exception {
        marshallRequestType();
        marshallUniqueID();
        marshallProperties(_message.getProperties());
        marshallNonRowsetMsgVars();
        marshallRowsetMsgVars();
        marshallAttachmentElements();
    }

    /**
     * The transformer writes UTF-8 bytes, and the String is built from them as ISO-8859-1, which
     * maps each byte to one char. setXMLText encodes the text back with ISO-8859-1, which restores
     * the same UTF-8 bytes for the parser.
     */
    protected String outputXML(Document doc) throws Exception {
        Transformer transformer = getTransformerFactory().newTransformer();
        Properties props = new Properties();
        props.put("method", "xml");
        props.put("indent", "yes");
        props.put("{http://xml.apache.org/xalan}indent-amount", "4");
        props.put("{http://xml.apache.org/xslt}indent-amount", "4");
        props.put("encoding", "UTF-8");
        transformer.setOutputProperties(props);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(doc), new StreamResult(bos));
        bos.close();
        return new String(bos.toByteArray(), "ISO8859_1");
    }

    protected void marshallRequestType() {
        marshallCtlBlockChild(REQTYPE_TAG, _message.getRequestType());
    }

    protected void marshallUniqueID() {
        marshallCtlBlockChild(UNIQUEID_TAG, _message.getUniqueID());
    }

    /**
     * Finds the first element with this tag below the control block, adds the value as text (null
     * becomes EMPTY_STRING) and reappends it. Appending a node that already has a parent moves it,
     * so the element ends up as the block's last child. The value is not passed through
     * getSafeXMLDataFor.
     */
    protected void marshallCtlBlockChild(String tag, String value) {
        Element sysVar = findElement(_g_ctlBlockElement, tag);
        sysVar.appendChild(_g_doc.createTextNode(value != null ? value : EMPTY_STRING));
        _g_ctlBlockElement.appendChild(sysVar);
    }

    /**
     * Writes each non-rowset entry as a VAR under MSGVARS, in the order the message lists them.
     */
    protected void marshallNonRowsetMsgVars() {
        List msgVars = _message.getEntries();
        MsgVarEntry mve;

        for (int iVar = 0, varsCt = msgVars.size(); iVar < varsCt; iVar++) {
            mve = (MsgVarEntry) msgVars.get(iVar);

            // Rowset entries are marshalled separately.

            if (!mve.isRowset()) {
                marshallMsgVar(mve.getName(), mve.getValue(), _g_msgVarsElement);
            }
        }
    }

    /**
     * Creates <VAR NAME="vName"> under the target and adds the cleaned value as its text; a null
     * value becomes an empty text node.
     */
    protected void marshallMsgVar(String vName, String vValue, Element targetElement) {
        Element e = _g_doc.createElement(VAR_TAG);
        e.setAttribute(NAME_ATT_TAG, vName);
        targetElement.appendChild(e);
        e.appendChild(_g_doc.createTextNode(vValue != null ? getSafeXMLDataFor(vValue) : EMPTY_STRING));
    }

    protected String getSafeXMLDataFor(String inData) {
        char[] inChars = inData.toCharArray();
        boolean replace = false;

        for (int iChar = 0; iChar < inChars.length; iChar++) {
            // A char converts to its numeric code, so Math.min keeps the index inside the table;
            // 'A' (65) becomes index 32, which is false.
            if (DO_REPLACE_CHAR[Math.min(DRC_MAX, inChars[iChar])]) {
                inChars[iChar] = SAFEXML_REPLACEMENT_CHAR;
                replace = true;
            }
        }

        return replace ? new String(inChars) : inData;
    }

    /**
     * Emits one ROWSET element per rowset name, after the plain VARs.
     */
    protected void marshallRowsetMsgVars() {
        List rsNames = _message.getRowsetMsgVarNames();

        for (int iVar = 0, varsCt = rsNames.size(); iVar < varsCt; iVar++) {
            marshallRowset((String) rsNames.get(iVar));
        }
    }

    protected void marshallRowset(String rsName) {
        marshallRowset(rsName, _g_msgVarsElement);
    }

    /**
     * Writes <ROWSET NAME=rsName> with one ROW per map in the rowset list and one VAR per map
     * entry. VAR order inside a row follows the map's iteration order.
     */
    protected void marshallRowset(String rsName, Node targetNode) {
        List rowList = _message.getRowsetFor(rsName);
        Map row;
        Element rsElement = _g_doc.createElement(ROWSET_TAG), rowElement;

        rsElement.setAttribute(NAME_ATT_TAG, rsName);
        targetNode.appendChild(rsElement);

        for (int iRow = 0; iRow < rowList.size(); iRow++) {
            rowElement = _g_doc.createElement(ROW_TAG);
            // Row numbers start at 1, so the first map in the list gets NUM="1". Unmarshalling
            // ignores NUM and relies on document order.
            rowElement.setAttribute(NUM_ATT_TAG, (iRow + 1) + "");
            rsElement.appendChild(rowElement);
            row = (Map) rowList.get(iRow);

            for (Iterator it = row.entrySet().iterator(); it.hasNext();) {
                Map.Entry mEntry = (Map.Entry) it.next();
                marshallMsgVar((String) mEntry.getKey(), (String) mEntry.getValue(), rowElement);
            }
        }
    }

    /**
     * Rebuilds the attachment descriptors from the current message's attachment names; removing
     * the old ones first keeps repeated calls from adding duplicates.
     */
    private void marshallAttachmentElements() {
        // Remove current attachment info
        removeAllAttachmentElements();

        if (_g_ctlBlockElement != null) {
            List attachmentNames = _message.getAllAttachmentNames();

            for (int iAtt = 0; iAtt < attachmentNames.size(); iAtt++) {
                Element attElem = createAttachmentElement((String) attachmentNames.get(iAtt));
                _g_ctlBlockElement.appendChild(attElem);
            }
        }
    }

    /**
     * Builds <ATTACHMENT TYPE="BINARY" or "TEXT"><DELIMITER>name</DELIMITER></ATTACHMENT>,
     * choosing the type from the message's flag for that name.
     */
    protected Element createAttachmentElement(String attachmentName) {
        Element attElem = _g_doc.createElement(ATTACHMENT_TAG);
        attElem.setAttribute(TYPE_ATT_TAG, _message.isAttachmentBinaryType(attachmentName) ? TYPE_BINARY : TYPE_TEXT);
        Element delimElem = _g_doc.createElement(DELIMITER_TAG);
        delimElem.appendChild(_g_doc.createTextNode(attachmentName));
        attElem.appendChild(delimElem);
        return attElem;
    }

    /**
     * getElementsByTagName returns a live list that shrinks as nodes are removed, so the loop runs
     * from the end to keep the remaining indexes valid.
     */
    private void removeAllAttachmentElements() {
        NodeList attElems = _g_rootElement.getElementsByTagName(ATTACHMENT_TAG);

        for (int iAtt = attElems.getLength() - 1; iAtt >= 0; iAtt--) {
            attElems.item(iAtt).getParentNode().removeChild(attElems.item(iAtt));
        }
    }

    /**
     * Leaves the skeleton elements in place and removes only their contents and the added
     * elements; without this step, text and variables from one message would pile up into the
     * next.
     */
    protected void cleanupGetElements() {
        removeAllChildren(_g_requestTypeElement);
        removeAllChildren(_g_uniqueIDElement);
        removeAllChildren(_g_msgVarsElement);
        removeAllAttachmentElements();
        removeAllProperties();
    }

    protected void setXMLText(String xmlText) throws Exception {
        // Uses ISO-8859-1 to turn each char back into one byte, which matches how outputXML built
        // its String.
        setDocument(getDocumentBuilder().parse(new InputSource(new ByteArrayInputStream(xmlText.getBytes("ISO8859-1")))));
    }

    /**
     * The order matters: properties are replaced with an empty set and message variables are
     * cleared before the new ones are read, so nothing from the target's earlier contents
     * survives. A document without a DSIMSG element only marks the message invalid.
     */
    protected void setDocument(Document d) {
        _s_doc = d;
        _s_rootElement = null;

        // Searches the whole tree by tag name, so DSIMSG is found whether or not it sits inside a
        // SOAP envelope, for example in getDSIMessageXML output.
        NodeList nList = d.getElementsByTagName(DSI_TAG);

        if (nList.getLength() > 0) {
            _s_rootElement = (Element) nList.item(0);
        }

        if (_s_rootElement != null) {
            _s_ctlBlockElement = findElement(_s_rootElement, CTLBLOCK_TAG);
            unmarshallRequestType();
            unmarshallUniqueID();
            _message.setProperties(new Properties());
            unmarshallProperties();
            _message.removeAllMsgVars();
            unmarshallNonRowsetMsgVars();
            unmarshallRowsetMsgVars();
            unmarshallAttachmentElements();
        } else {
            _message.setValid(false);
        }
    }

    /**
     * Leaves the request type unchanged when no REQTYPE element exists; an element without a text
     * node sets it to null.
     */
    protected void unmarshallRequestType() {
        Element e = findElement(_s_ctlBlockElement, REQTYPE_TAG);

        if (e != null) {
            _message.setRequestType(getTextFor(e));
        }
    }

    protected void unmarshallUniqueID() {
        Element e = findElement(_s_ctlBlockElement, UNIQUEID_TAG);

        if (e != null) {
            _message.setUniqueID(getTextFor(e));
        }
    }

    /**
     * Stores each remaining control block child as a property named "CTLBLOCK." plus the tag, so
     * <PRIORITY>5</PRIORITY> becomes CTLBLOCK.PRIORITY=5; marshallProperties strips the same
     * prefix.
     */
    protected void unmarshallProperties() {
        if (null != _s_ctlBlockElement) {
            List values = getControlBlockChildrenFor(_s_ctlBlockElement);
            Entry entry;

            for (Iterator iterator = values.iterator(); iterator.hasNext();) {
                entry = (Entry) iterator.next();
                _message.setProperty(CTLBLOCK_TAG + "." + entry.getName(), entry.getValue());
            }
        }
    }

    /**
     * Reads only VAR elements that are direct children of MSGVARS, so VARs inside ROWSET rows are
     * not read here. A missing MSGVARS marks the message invalid.
     */
    protected void unmarshallNonRowsetMsgVars() {
        Element e = findElement(_s_rootElement, MSGVARS_TAG);

        if (e != null) {
            _s_msgVarsElement = e;
            List values = getMsgVarChildrenFor(_s_msgVarsElement);
            Entry entry;

            for (Iterator iterator = values.iterator(); iterator.hasNext();) {
                entry = (Entry) iterator.next();
                _message.addMsgVarAlways(entry.getName(), entry.getValue());
            }

        } else {
            _message.setValid(false);
        }
    }

    /**
     * For each ROWSET and each of its ROW children in document order, asks the message for a new
     * record and adds the row's VARs to that record under the name addMsgRec returned.
     */
    protected void unmarshallRowsetMsgVars() {
        Element varElement, e = findElement(_s_rootElement, MSGVARS_TAG);

        if (e != null) {
            _s_msgVarsElement = e;

            List rsElements = getNamedElementChildrenFor(_s_msgVarsElement, ROWSET_TAG);
            String rsName, rowMsgVarName;

            for (int iRowset = 0; iRowset < rsElements.size(); iRowset++) {
                varElement = (Element) rsElements.get(iRowset);
                rsName = varElement.getAttribute(NAME_ATT_TAG);

                List rowElements = getNamedElementChildrenFor(varElement, ROW_TAG);

                for (int iRow = 0; iRow < rowElements.size(); iRow++) {
                    rowMsgVarName = _message.addMsgRec(rsName);
                    List values = getMsgVarChildrenFor((Element) rowElements.get(iRow));
                    Entry entry;

                    for (Iterator iterator = values.iterator(); iterator.hasNext();) {
                        entry = (Entry) iterator.next();
                        _message.addToMsgRec(rowMsgVarName, entry.getName(), entry.getValue());
                    }
                }
            }
        } else {
            _message.setValid(false);
        }
    }

    /**
     * Collects only direct element children whose tag matches, ignoring case; deeper descendants
     * are not searched.
     */
    protected List getNamedElementChildrenFor(Element varElement, String tagNames) {
        NodeList nl = varElement.getChildNodes();
        Node n;
        Element eCh;
        List fromRead = new ArrayList();

        for (int iChild = 0; iChild < nl.getLength(); iChild++) {
            if ((n = nl.item(iChild)).getNodeType() == Node.ELEMENT_NODE) {
                eCh = (Element) n;

                if (eCh.getTagName().equalsIgnoreCase(tagNames)) {
                    fromRead.add(eCh);
                }
            }
        }

        return fromRead;
    }

    /**
     * Reads direct VAR children only, ignoring case in the tag. A VAR without a text node yields
     * EMPTY_STRING, and a missing NAME attribute yields whatever getAttribute returns for an
     * absent attribute.
     */
    protected List getMsgVarChildrenFor(Element varElement) {
        Node n;
        NodeList nl = varElement.getChildNodes();
        Element eCh;
        String value;
        List values = new ArrayList();

        for (int iChild = 0; iChild < nl.getLength(); iChild++) {
            if ((n = nl.item(iChild)).getNodeType() == Node.ELEMENT_NODE) {
                eCh = (Element) n;

                if (eCh.getTagName().equalsIgnoreCase(VAR_TAG)) {
                    value = getTextFor(eCh);
                    values.add(new Entry(eCh.getAttribute(NAME_ATT_TAG), value != null ? value : EMPTY_STRING));
                }
            }
        }

        return values;
    }

    /**
     * Returns every direct child element of the control block as a tag/text pair, apart from the
     * tags named in the comment below.
     */
    protected List getControlBlockChildrenFor(Element ctlBlockElem) {
        Node n;
        NodeList nl = ctlBlockElem.getChildNodes();
        Element eCh;
        String value;
        List values = new ArrayList();

        for (int iChild = 0; iChild < nl.getLength(); iChild++) {
            if ((n = nl.item(iChild)).getNodeType() == Node.ELEMENT_NODE) {
                eCh = (Element) n;
                // REQTYPE and UNIQUE_ID are skipped because they are read into their own message
                // fields, ATTACHMENT because it is read into the attachment types. The tag
                // comparison ignores case.
                if (!(eCh.getTagName().equalsIgnoreCase(UNIQUEID_TAG) || eCh.getTagName().equalsIgnoreCase(REQTYPE_TAG)
                        || eCh.getTagName().equalsIgnoreCase(ATTACHMENT_TAG))) {
                    value = getTextFor(eCh);
                    values.add(new Entry(eCh.getTagName(), value != null ? value : EMPTY_STRING));
                }
            }
        }

        return values;
    }

    /**
     * Searches all descendants of the control block for ATTACHMENT elements; one without a
     * DELIMITER child is skipped.
     */
    protected void unmarshallAttachmentElements() {
        NodeList attachElems = _s_ctlBlockElement.getElementsByTagName(ATTACHMENT_TAG);
        Element attElem, delimElem;

        for (int iAtt = 0; iAtt < attachElems.getLength(); iAtt++) {
            attElem = (Element) attachElems.item(iAtt);
            delimElem = findElement(attElem, DELIMITER_TAG);

            if (delimElem != null) {
                _s_attachmentTypes.put(getTextFor(delimElem), attElem.getAttribute(TYPE_ATT_TAG));
            }
        }
    }

    /**
     * Returns the live map, not a copy; cleanupSetElements replaces the field with a new empty map
     * at the end of each unmarshall call.
     */
    Map getAttachmentTypes() {
        return _s_attachmentTypes;
    }

    /**
     * Drops the references to the parsed document and its elements and starts a new attachment
     * type map for the next call.
     */
    protected void cleanupSetElements() {
        _s_doc = null;
        _s_soapEnvElement = null;
        _s_soapBodyElement = null;
        _s_rootElement = null;
        _s_ctlBlockElement = null;
        _s_requestTypeElement = null;
        _s_uniqueIDElement = null;
        _s_msgVarsElement = null;
        _s_attachmentTypes = new HashMap();
    }

    /**
     * Returns the first matching descendant in document order, at any depth, or null if there is
     * none.
     */
    protected Element findElement(Element rootElement, String tagName) {
        NodeList nList = rootElement.getElementsByTagName(tagName);
        return nList.getLength() > 0 ? (Element) nList.item(0) : null;
    }

    protected void removeAllChildren(Element e) {
        while (e.hasChildNodes()) {
            e.removeChild(e.getFirstChild());
        }
    }

    /**
     * True only when a TYPE attribute is present and equals BINARY, ignoring case.
     */
    protected boolean isElementBinaryType(Element e) {
        boolean retVal = false;

        if (e.hasAttribute(TYPE_ATT_TAG)) {
            retVal = e.getAttribute(TYPE_ATT_TAG).equalsIgnoreCase(TYPE_BINARY);
        }

        return retVal;
    }

    /**
     * Returns the value of the first direct text child only; CDATA sections are not TEXT_NODE, so
     * they are skipped, and null means no text child exists.
     */
    protected String getTextFor(Element e) {
        NodeList nl = e.getChildNodes();

        for (int iNodes = 0; iNodes < nl.getLength(); iNodes++) {
            Node n = nl.item(iNodes);

            if (n.getNodeType() == Node.TEXT_NODE) {
                return n.getNodeValue();
            }
        }

        return null;
    }

    /**
     * Creates the factory on the first call and reuses it afterwards; synchronized so that
     * concurrent first calls create only one instance.
     */
    protected synchronized TransformerFactory getTransformerFactory() {
        if (_tFactory == null) {
            _tFactory = TransformerFactory.newInstance();
        } else {
            return _tFactory;
        }

        return _tFactory;
    }

    /**
     * Creates a namespace-aware factory on the first call and caches both the factory and the
     * builder. If the builder cannot be created, it returns null and the next call tries again.
     */
    protected synchronized DocumentBuilder getDocumentBuilder() {
        if (_docBuilder == null) {
            if (_dFactory == null) {
                _dFactory = DocumentBuilderFactory.newInstance();
                _dFactory.setNamespaceAware(true);

                // Do not resolve external entities in incoming messages.
                try {
                    _dFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    _dFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException e) {
                    // parser does not support these features
                }
            }
        } else {
            return _docBuilder;
        }

        try {
            _docBuilder = _dFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            return null;
        }

        return _docBuilder;
    }

    /**
     * Turns each property whose key starts with "CTLBLOCK." into a control block child named by
     * the rest of the key; other keys are ignored. For example, CTLBLOCK.PRIORITY=5 becomes
     * <PRIORITY>5</PRIORITY>.
     */
    private void marshallProperties(Properties props) {
        if (props != null && props.size() > 0) {
            String ctlBlock = CTLBLOCK_TAG + ".";
            for (Iterator iter = props.keySet().iterator(); iter.hasNext();) {
                String propName = (String) iter.next();
                if (propName.startsWith(ctlBlock)) {
                    String propValue = props.getProperty(propName);
                    propName = propName.substring(ctlBlock.length(), propName.length());
                    Element e = _g_doc.createElement(propName);
                    _g_ctlBlockElement.appendChild(e);
                    // The element is recorded so that removeAllProperties can remove it after
                    // serialization.
                    ctlBlockElements.add(e);
                    // Fills in the text through the shared helper, which finds the first element
                    // with this tag in the control block.
                    marshallCtlBlockChild(propName, propValue);
                }
            }
        }
    }

    /**
     * Detaches each recorded property element from its parent and then empties the list, so the
     * next marshall starts with only the fixed control block children.
     */
    private void removeAllProperties() {
        for (int i = 0; i < ctlBlockElements.size(); i++) {
            Element e = (Element) ctlBlockElements.get(i);
            if (e != null) {
                removeAllChildren(e);
                if (e.getParentNode() != null) {
                    e.getParentNode().removeChild(e);
                }
            }
        }
        ctlBlockElements.clear();
    }

}
