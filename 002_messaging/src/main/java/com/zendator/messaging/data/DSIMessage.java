package com.zendator.messaging.data;

import com.zendator.messaging.data.marshaller.SOAPXMLDSIMessageMarshaller;
import com.zendator.util.DataTranslator;
import com.zendator.util.Decoder;
import com.zendator.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * Class used to represent a message between programs.  The message
 * consists of a request type, message variables, and any data associated with
 * those message variables.
 */
public class DSIMessage implements Externalizable {
    //
    // constants
    //

    public static final String MESSAGE_CAT_PREFIX = "DSIMessage";

    //
    // Static data
    //
    static final long serialVersionUID = -6877620041151293753L;

    /**
     * Properties travel through writeExternal but are not counted by isEmpty.
     */
    private Properties _props = new Properties();

    protected static Field _fldValue = null;
    protected static Field _fldOffset = null;

    static {
        try {
            _fldValue = Class.forName("java.lang.String").getDeclaredField("value");
            _fldValue.setAccessible(true);
            _fldOffset = Class.forName("java.lang.String").getDeclaredField("offset");
            _fldOffset.setAccessible(true);
        } catch (Exception ex) {
            _fldValue = null;
            _fldOffset = null;
        }
    }

    /**
     * Held in memory only: writeExternal does not write it, and copy() shares the reference.
     */
    protected Object _memo;
    protected String _reqType;
    protected String _uniqueID;
    protected long _putIndex = 0;
    /**
     * All four maps compare keys case-insensitively, so LANES and lanes name the same entry; a key
     * keeps the spelling it was first stored with. _varMap holds String or MsgArrayList values,
     * _rowsetMap holds lists of TreeMap rows, and _attachMap holds String or byte[] values.
     */
    protected Map _varMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    protected Map _rowsetMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    protected Map _attachMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    protected Map _fileNameMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    /**
     * Not written by writeExternal, so a message that has been read back is always valid.
     */
    protected boolean _isValid = true;
    protected String[] _removeHelper = new String[0];
    /**
     * The last stem handed out by addMsgRec or resolved by addToMsgRec, e.g. LANES2., with root
     * LANES and 1-based index 2.
     */
    protected String _currentStem;
    protected String _currentStemRoot;
    protected int _currentStemIndex;
    /**
     * Cursors live only in this object; they are neither serialized nor carried over by copy().
     */
    private Hashtable _cursorTable = new Hashtable(1024);
    private Random _random = new Random();
    protected SOAPXMLDSIMessageMarshaller _xmlMarshaller;

    /**
     * Holds two or more values of one non-rowset variable. toString yields the first value, which
     * is what getMsgVar and getAllMsgVars report. removeMsgVar drops the key rather than leave the
     * list empty, so get(0) exists.
     */
    private class MsgArrayList extends ArrayList {
        public String toString() {
            return get(0).toString();
        }
    }

    /**
     * Holds a snapshot of getEntries() taken at open, plus a position. _index may run outside the
     * list after next or prev.
     */
    private class MsgCursor {
        public List _entries;
        public int _index;
    }


    public DSIMessage() {
    }

    public Object getMemo() {
        return this._memo;
    }

    public void setMemo(Object memo) {
        this._memo = memo;
    }

    public void setValid(boolean isValid) {
        _isValid = isValid;
    }

    public boolean isValid() {
        return _isValid;
    }

    /**
    * Returns the value of the message variable with the specified name.
    * <i>name</i> and its corresponding value are taken from the set of
    * non-rowset message variables previously set with a call to DSIMessage.setMsgVar() or from
    * the set of rowset stems previously set with a call to DSIMessage.addMsgRec().
    * <p>
    * If <i>name</i> is the name of a non-rowset message variable, its value is returned.
    * If <i>name</i> is the name of a rowset stem, the number of rows in the rowset is returned.
    * <p>
    * <i>name</i> can also be in the form <i>stemN.var</i>. In this form, the value of
    * the variable <i>var</i> in row <i>N</i> (starting from 1) of the rowset stem <i>stem</i>
    * is returned. If the stem has no row number, or the row or variable does not exist,
    * a null value is returned.
    * @param name
    *        The name of the message variable whose value is being retrieved.
    * @return String
    *        Instance of type String equal to the value of the message variable with the name
    * <i>name</i>. In instances where there are multiple occurrences of <i>name</i> in the
    * message, the non-rowset occurrence of <i>name</i> is given preference, specifically the
    * first (0th) occurrence of <i>name</i>. Null if <i>name</i> is not in the message.
    */
    public String getMsgVar(String name) {
        // Lookups ignore case. A multi-valued variable is a MsgArrayList, whose toString gives its
        // first value.
        Object obj = _varMap.get(name);
        int len;

        if (obj != null) {
            //
            // It's a non-rowset message variable, which is always the best choice
            // if there is a collision with a rowset variable
            //
            return obj.toString();
        }

        obj = _rowsetMap.get(name);
        if (obj != null) {
            //
            // It's a rowset without and stem.col specification.  Just return the
            // string as the number of rows
            //
            return Integer.toString(((List) obj).size());
        }

        //
        // Check for stem.col
        //
        if (name.indexOf('.') == -1) {
            return null;
        }

        // For LANES2.ID the stem is LANES2, and its trailing digits give row 2 of rowset LANES.
        // Column ID is then read from that row. LANES.ID, 2.ID and LANES0.ID all return null.
        String[] colSpecs = DataTranslator.stringSplit(name, '.');
        String stemRow = colSpecs[0];
        String retval = null;
        int rowNum = 0;
        List rowset = null;
        Map rowMap = null;
        len = stemRow.length();
        //
        // Ignore name if it has no row number
        //
        while (len > 0 && Character.isDigit(stemRow.charAt(len - 1))) {
            --len;
        }
        // len == 0 means the stem is all digits. An unchanged len means the stem has no row
        // number.
        if (len == 0 || len == stemRow.length()) {
            return null;
        }
        rowNum = DataTranslator.getIntForIniString(stemRow.substring(len), 0);
        if (rowNum == 0) {
            return null;
        }

        rowset = getRowsetFor(stemRow.substring(0, len));
        if (rowset == null || rowset.size() < rowNum) {
            return null;
        }

        // rowNum is 1-based.
        rowMap = (Map)rowset.get(rowNum - 1);
        String key = colSpecs[1];
        obj = rowMap.get(key);
        retval = obj != null ? (String) obj : null;
        return retval;
    }

    /**
    * Adds or replaces the non-rowset variable <i>name</i> in the
    * current object.
    * If the message variable does not already exist in the message, the message
    * variable is added to the message.  If the message variable already exists in the
    * message, the value of the message variable is replaced by the supplied
    * value. To simply add a message variable only if it does not already exist, use
    * addMsgVarIfNew().
    * <p>
    * If <i>value</i> is null, the string "null" is assigned to the name.
    * Otherwise trailing whitespace and control characters are removed from the value.
    * Use removeMsgVar() to remove the <i>name</i> from the DSIMessage object.
    * @param name
    *        The name of the message variable being added to the DSIMessage object.
    * @param value
    *        The value of the variable being added to the DSIMessage object.
    * @see  addMsgVarIfNew
    */
    public void setMsgVar(String name, String value) {
        // clipRight strips every trailing char at or below space, so "abc \r\n" becomes "abc";
        // leading blanks are kept. Replacing a multi-valued variable discards all of its values.
        _varMap.put(name, value == null ? "null" : clipRight(value));
    }

    /**
    * Adds the specified non-rowset message variable to the current message only if
    * it does not already exist in the message.
    * <p>
    * @param name
    *        The name of the message variable being added to the DSIMessage object.
    * @param value
    *        The message variable value being added to the DSIMessage object.
    * @return true if the variable was added, false if it already existed.
    * @see  setMsgVar
    */
    public boolean addMsgVarIfNew(String name, String value) {
        // The check ignores case, so Name and NAME count as the same variable.
        if(_varMap.containsKey(name)) {
            return false;
        } else {
            setMsgVar(name, value);
            return true;
        }
    }

    /**
    * Adds a message variable whether or not the variable already exists in the
    * message. If a message variable with the same name already exists in the message,
    * the added value is placed after the existing values in the list.
    * This way, all repetitive entries are retrievable, as opposed to replacing values with
    * the last one added under a given name.
    * In cases where this call is a first occurrence of <i>name</i>, the processing of this
    * call is the same as for a call to setMsgVar().
    * <p>
    * getMsgVar() returns the first value stored under the name; all values
    * can be retrieved by iterating the entries returned by getEntries().
    * <p>
    * @param name
    *        The name of the message variable being added to the DSIMessage object.
    * @param value
    *        The message variable value being added to the DSIMessage object.
    */
    public void addMsgVarAlways(String name, String value) {
        // A third or later value is appended to the existing MsgArrayList; the first value remains
        // the one getMsgVar returns.
        Object obj = _varMap.get(name);

        if(obj == null) {
            setMsgVar(name, value);
        } else if(obj instanceof String) {
            MsgArrayList newList = new MsgArrayList();
            newList.add(obj);
            newList.add(clipRight(value));
            _varMap.put(name, newList);
        } else if(obj instanceof MsgArrayList) {
            ((MsgArrayList) obj).add(clipRight(value));
        }
    }

    /**
    * Returns the string attachment with name equal to <i>name</i>
    * from the current object. If there is no attachment
    * with the name <i>name</i>, a null value is returned.
    * @param name
    *        The name of the attachment being retrieved from the DSIMessage object.
    * @return String
    * the string attachment with the specified name.
    * @throws IllegalStateException
    *         if <i>name</i> has an associated byte array attachment.
    * @see setAttachment
    */
    public String getAttachment(String name) {
        Object obj = _attachMap.get(name);
        if (obj != null) {
            if (isAttachmentBinaryType(obj)) {
                throw new IllegalStateException("Attachment type is binary");
            }
            return obj.toString();
        } else {
            return null;
        }
    }

    /**
    * Returns a copy of the byte array attachment with name equal to <i>name</i>
    * from the current object. If there is no attachment
    * with the name <i>name</i>, a null value is returned.
    * @param name
    *        The name of the attachment being retrieved from the DSIMessage object.
    * @return byte[]
    * the byte array attachment with the specified name.
    * @throws IllegalStateException
    *         if <i>name</i> has an associated string attachment.
    * @see setAttachment
    */
    public byte[] getAttachmentBinary(String name) {
        Object obj = _attachMap.get(name);
        if (obj != null) {
            if (!isAttachmentBinaryType(obj)) {
                throw new IllegalStateException("Attachment type is text");
            }
            // A copy is returned so callers cannot alter the stored bytes.
            byte[] be = (byte[])obj;
            byte[] b = new byte[be.length];
            System.arraycopy(be, 0, b, 0, be.length);
            return b;
        } else {
            return null;
        }
    }

    /**
    * Assigns the string attachment with the specified name to the current object.
    * @param name
    *        The name of the attachment being assigned to the DSIMessage object.
    * @param data
    *        The data of the attachment.
    * @see getAttachment
    * @see getAttachmentBinary
    */
    public void setAttachment(String name, String data) {
        // A file name set earlier for this name is left in _fileNameMap.
        _attachMap.put(name, data);
    }

    /**
    * Assigns a copy of a byte array attachment to the current message with the specified name.
    */
    public void setAttachment(String name, byte[] data) {
        // Null data throws NullPointerException here.
        setAttachment(name, data, 0, data.length);
    }

    /**
    * Sets the attachment with the specified name, file name and attachment to the
    * current object. The attachment can be a string or a byte array.
    */
    public void setAttachment(String attName, String fileName, Object attData) {
        // A null file name keeps any earlier one. attData that is neither String nor byte[] is not
        // stored, though the file name still is.
        if (fileName != null) {
            _fileNameMap.put(attName, fileName);
        }
        if (attData instanceof String) {
            setAttachment(attName, (String) attData);
        } else if (attData instanceof byte[]) {
            setAttachment(attName, (byte[]) attData);
        }
    }

    /**
    * Assigns a byte array attachment to the current message with the specified name.  This variant
    * of the method expects base64 encoded data and stores the decoded bytes.  If decoding
    * fails, an error is added to the message.
    */
    public void setAttachmentPreEncodedBinary(String name, byte[] data) {
        try {
            // On failure nothing is stored. The error goes into the ERRORS rowset with level 1 and
            // one insert named after this method.
            byte[] decodedData = Decoder.decode(data, "base64");
            setAttachment(name, decodedData, 0, decodedData.length);
        } catch (Exception ex) {
            errorMsg(1, "DSIMESSAGE0001", new String[] { "setAttachmentPreEncodedBinary", ex.getMessage() });
        }
    }

    /**
    * Sets a copy of the given part of the byte array as attachment to the current object with the specified name.
    */
    public void setAttachment(String name, byte[] data, int beg, int len) {
        // Copying keeps later changes to the caller's array out of the message. A negative len, or
        // a range past the end of data, throws.
        byte[] d = new byte[len];
        System.arraycopy(data, beg, d, 0, len);
        _attachMap.put(name, d);
    }

    /**
     * Returns true if the named attachment is a type that will return binary (byte array) data.  Otherwise
     * it is assumed to be of a string type.
     */
    public boolean isAttachmentBinaryType(String name) {
        Object obj = _attachMap.get(name);
        if (obj == null) {
            return false;
        }

        return obj instanceof byte[];
    }

    /**
     * Returns true if the parameter <code>o</code> is of binary type (byte array).
     */
    private boolean isAttachmentBinaryType(Object o) {
        if (o == null) {
            return false;
        }

        return o instanceof byte[];
    }

    /**
    * Deletes the <i>varName</i> non-rowset message variable from the current object and returns true
    * if the deletion is successful. If the variable holds several values, only the first
    * value is removed. <i>varName</i> must be the name of a non-rowset
    * message variable. <i>varName</i> will not accept name in the form <i>stem.var</i>.
    * <p>
    *@see  removeAllMsgVars
    * @param varName is not case sensitive
    */
    public boolean removeMsgVar(String varName) {
        // A multi-valued variable loses only its first value and is put back, possibly as a
        // one-element MsgArrayList. A single value, or a list of one, removes the name entirely.
        Object remObj = _varMap.remove(varName);

        if (remObj instanceof MsgArrayList) {
            MsgArrayList old = (MsgArrayList)remObj;
            if (old.size() > 1) {
                old.remove(0);
                _varMap.put(varName, old);
            }
        }
        return (remObj != null);
    }

    /**
     * Deletes all values of a non-rowset message variable by name.
     * @param varName
     *        The name of the message variable to delete.
     * @return boolean
     *        true if the entry was found and deleted.  Will not accept
     *             name in the form <i>stem.var</i>.
     * @see  removeMsgVar
    */
    public boolean removeAllMsgVarsFor(String varName) {
        // Removes a whole MsgArrayList at once.
        return _varMap.remove(varName) != null;
    }

    /**
     * Deletes the named attachment and returns true if the attachment
     * is found and removed.
    */
    public boolean removeAttachment(String name) {
        // Any file name stored for this attachment is kept.
        return ((_attachMap.remove(name) != null));
    }

    /**
     * Deletes all the non-rowset and rowset message variables.
    */
    public void removeAllMsgVars() {
        // Attachments, file names and properties are left untouched.
        _varMap.clear();
        _rowsetMap.clear();
    }

    public void removeAllAttachments() {
        _attachMap.clear();
    }

    /**
     * Returns a List of Strings containing the names of all of the
     * non-rowset and rowset message variables in the current object.
    */
    public List getAllMsgVarNames() {
        // getNonRowsetMsgVarNames returns a fresh list, so adding to it changes no map. A name
        // used both as a variable and as a rowset appears twice.
        List retval = getNonRowsetMsgVarNames();
        retval.addAll(getRowsetMsgVarNames());
        return retval;
    }

    /**
    * Returns a List of Strings containing the names of the
    * rowset message variables in the current object.
     */
    public List getRowsetMsgVarNames() {
        return getVarNames(_rowsetMap);
    }

    /**
     * Returns a List of Strings containing the names of the
     * non-rowset message variables in the current object.
     */
    public List getNonRowsetMsgVarNames() {
        return getVarNames(_varMap);
    }

    /**
    * Gets names of all variables in <i>map</i> according to message varieties.
    * @param map is one of three message variable types; rowset, non-rowset, or attachment.
    */
    private List getVarNames(Map map) {
        // The result is a new list in the map's key order; changing it does not touch the map.
        List retval = new ArrayList();
        Set set = map.keySet();
        retval.addAll(set);

        return retval;
    }

    /**
    * Returns a List of Strings containing the names of the attachments defined
    * in the DSIMessage.
     */
    public List getAllAttachmentNames() {
        return getVarNames(_attachMap);
    }

    /**
     * Returns a map of all message variable names to their values as returned by getMsgVar().
     */
    public Map getAllMsgVars() {
        TreeMap msgVarTable = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        List msgVarNames = getAllMsgVarNames();
        String msgVarName;
        String msgVar;

        // Duplicate names collapse here. A name that is both a variable and a rowset maps to the
        // variable's value; rowset names map to their row count.
        for (Object msgVarName1 : msgVarNames) {
            msgVarName = (String) msgVarName1;
            msgVar = getMsgVar(msgVarName);
            if (msgVar != null) {
                msgVarTable.put(msgVarName, msgVar);
            }
        }

        return msgVarTable;
    }

    /**
     * Returns a list of MsgVarEntry objects for every non-rowset value, every rowset
     * (with its row count) and every rowset variable in the form stemN.var.
     */
    public List getEntries() {
        // Non-rowset variables come first in key order, one entry per value. Each rowset then
        // gives an entry holding its row count, followed by one stemN.col entry per cell. For
        // example, LANES with two rows holding ID gives LANES=2, LANES1.ID and LANES2.ID.
        ArrayList retval = new ArrayList(100);
        String key;
        Object value;

        for(Iterator it = _varMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();

            key = (String) entry.getKey();
            value = entry.getValue();
            if(value instanceof String) {
                retval.add(new MsgVarEntry(key, false, (String) value));
            } else if(value instanceof MsgArrayList) {
                MsgArrayList tmpVector = (MsgArrayList) value;

                for(int i = 0; i < tmpVector.size(); i++) {
                    retval.add(new MsgVarEntry(key, false, (String) tmpVector.get(i)));
                }
            }
        }

        String rowName;
        Map cols;
        List recs;
        int recsSize;
        StringBuffer sb = new StringBuffer();

        for (Object o : _rowsetMap.keySet()) {
            rowName = (String) o;
            recs = (List) _rowsetMap.get(rowName);
            recsSize = recs.size();
            retval.add(new MsgVarEntry(rowName, true, "" + recsSize));

            for (int i = 0; i < recsSize; i++) {
                // sb is reused for every row, so it is cleared before the stem prefix is built.
                sb.setLength(0);
                sb.append(rowName).append(i + 1).append('.');
                key = sb.toString();
                cols = (Map) recs.get(i);
                for (Iterator itr = cols.entrySet().iterator(); itr.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) itr.next();
                    retval.add(new MsgVarEntry(key + (String) entry.getKey(), true, (String) entry.getValue()));
                }
            }
        }

        return retval;
    }

    public Map getAllAttachments() {
        HashMap attachments = new HashMap();
        String attName;
        Object obj;

        // Byte arrays are copied and strings are shared. The result is a HashMap, so its names are
        // case-sensitive and unordered.
        for (Iterator itr = _attachMap.keySet().iterator(); itr.hasNext();) {
            attName = (String) itr.next();
            obj = _attachMap.get(attName);
            if (isAttachmentBinaryType(obj)) {
                byte[] o = (byte[]) obj;
                byte[] b = new byte[o.length];
                System.arraycopy(o, 0, b, 0, o.length);
                attachments.put(attName, b);
            } else {
                attachments.put(attName, obj);
            }
        }

        return attachments;
    }

    //
    // Rowset specific methods
    //

    /**
    * Returns a list of messages recs from a rowset variable, <i>name</i>.
    * Altering the returned list instance does not change the original message.
    * Each element of the returned List is a TreeMap containing the (name, value) pairs
    * for each individual message record. That is, if you have a rowset named LANES and
    * you call getRowsetFor("LANES"), you get back a List containing some number
    * of elements, where each element is Map, containing the message records.
    * Returns null if there is no <i>name</i> rowset in the message.
    * @param name String name of the rowset stem list whose subvariables are being
    * retrieved.
    * @return List of message subvariables for the specified rowset variables
    * @see  getMsgVar
    */
    public List getRowsetFor(String name) {
        // Only the row maps are cloned. Cloned TreeMaps keep the case-insensitive comparator.
        List retval = (List) _rowsetMap.get(name);
        if (retval == null) {
            return null;
        }
        List subList = new ArrayList();

        int size = retval.size();
        for (int i = 0; i < size; i++) {
            subList.add(((TreeMap) retval.get(i)).clone());
        }
        return subList;
    }

    //
    // bean-property access
    //
    public String getUniqueID() {
        return _uniqueID;
    }

    public void setUniqueID(String str) {
        _uniqueID = str;
    }

    public String getRequestType() {
        return _reqType;
    }

    public void setRequestType(String reqType) {
        _reqType = reqType;
    }

    //
    // Private/support methods
    //
    private void setMaxErrorLevel(int errLevel) {
        int currentMax = 0;

        try {
            // parseInt throws on null or non-numeric text, so a missing or garbled MAXERRLEVEL
            // counts as 0. The level is only ever raised; a level of 0 or below never sets it.
            currentMax = Integer.parseInt(getMsgVar("MAXERRLEVEL"));
        } catch (Exception ex) {
            currentMax = 0;
        }
        if (errLevel > currentMax) {
            setMsgVar("MAXERRLEVEL", Integer.toString(errLevel));
        }
    }

    /**
     * add a new row to given rowset (creating the rowset if needed) and return the stem-name of the row
     * <br> rows are numbered starting from 1
     * <br> returns the stem variable (rowset name, row number and a dot, e.g. LANES1.)
     */
    public String addMsgRec(String rowsetName) {
        // Row numbers are 1-based: the first call for LANES returns LANES1. and the next LANES2.
        // The new row becomes the current stem used by addToMsgRec.
        List list = (List) _rowsetMap.get(rowsetName);
        if (list == null) {
            list = new ArrayList();
            _rowsetMap.put(rowsetName, list);
        }
        TreeMap map = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        list.add(map);
        _currentStemRoot = rowsetName;
        _currentStemIndex = list.size();
        _currentStem = _currentStemRoot + _currentStemIndex + '.';

        return _currentStem;
    }

    /**
     * add a message to a rowset WITH a stem of s.n (where s = rowset name, n = row number)
     * the current row is reused when the stem equals the most recently used stem
     */
    public void addToMsgRec(String stem, String subKey, String data) {
        // Matching the current stem skips the search. That is why errorMsgCommon and errorMsg pass
        // the stem just returned by addMsgRec.
        if (!stem.equals(_currentStem)) {
            List l = getRowsetMsgVarNames();
            int len = l.size();
            String rowsetName;

            for (int i = 0; i < len; i++) {
                rowsetName = (String) l.get(i);
                if (stem.regionMatches(true, 0, rowsetName, 0, rowsetName.length())) {
                    try {
                        // The stem must end in one extra character. For LANES3. the text between
                        // LANES and the final dot parses as 3. If it does not parse, the rowset
                        // is only a prefix (LANE for LANES3.) and the search goes on; if no
                        // rowset parses, or none is named, nothing is stored.
                        _currentStemIndex = Integer.parseInt(stem.substring(rowsetName.length(), stem.length() - 1));
                    } catch (Exception ex) {
                        continue;
                    }
                    _currentStem = stem;
                    _currentStemRoot = rowsetName;
                }
            }
            if (!stem.equals(_currentStem)) {
                return;
            }
        }
        // _currentStemIndex is 1-based, hence the minus one.
        List list = (List) _rowsetMap.get(_currentStemRoot);
        TreeMap map = (TreeMap) list.get(_currentStemIndex - 1);
        map.put(subKey, data);
    }

    /**
     * Raises MAXERRLEVEL if needed, adds a row with CODE and LEVEL to the ERRORS rowset
     * and returns the stem of a new row in the rowset named after the error code.
     */
    private String errorMsgCommon(int errLevel, String errCode) {
        // Order matters: the ERRORS row is added first and the error-code row last, so the
        // returned stem is already current for the inserts that follow.
        setMaxErrorLevel(errLevel);

        String stem = addMsgRec("ERRORS");
        addToMsgRec(stem, "CODE", errCode);
        // A level of 0 or below records only CODE.
        if (errLevel > 0) {
            addToMsgRec(stem, "LEVEL", Integer.toString(errLevel));
        }
        return addMsgRec(errCode);
    }

    /**
    * Adds an error message to the message. The error code and level are added as a
    * row of the ERRORS rowset, MAXERRLEVEL is raised if needed, and the optional
    * inserts are stored in a rowset named after the error code.
    * @param errLevel
    *        The error level of the message.
    * @param errCode
    *        The unique error message identification.
    * @param opts
    *        The array of optional inserts and their corresponding values.
    * The insert/value pairs use element <i>j</i> as the name of the insert and
    * element <i>j+1</i> as the value of the insert. A trailing name without a value is ignored.
    * @return boolean
    *                 true if the error message was appended successfully; otherwise, false.
    */
    public boolean errorMsg(int errLevel, String errCode, String[] opts) {
        String errRec = errorMsgCommon(errLevel, errCode);
        int len;

        try {
            // An odd-length array throws on the missing last value; that trailing name is dropped
            // and true is returned. A null array or any other failure returns false, but the
            // ERRORS row and MAXERRLEVEL are already set by then.
            for (len = 0; len < opts.length; len += 2) {
                addToMsgRec(errRec, opts[len], opts[len + 1]);
            }
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            return true;
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Same as errorMsg(int, String, String[]) with the insert/value pairs given as a List.
     */
    public boolean errorMsg(int errLevel, String errCode, List opts) {
        String errRec = errorMsgCommon(errLevel, errCode);
        // A null list throws NullPointerException here, after the error rows have been added.
        int len = opts.size();

        try {
            for (int i = 0; i < len; i += 2) {
                // With an odd length, get(i + 1) throws for the last name, which is then dropped
                // with a true result.
                addToMsgRec(errRec, (String) opts.get(i), (String) opts.get(i + 1));
            }
        } catch (IndexOutOfBoundsException aioobe) {
            return true;
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
    * Copies the message variables of the message <i>fromDSIMsg</i> to the current object.
    * Non-rowset message variables are added only if they do not already exist; the rows
    * of each rowset are appended to the rowset of the same name.
    * @param fromDSIMsg
    *        The DSIMessage whose values are being added to the current DSIMessage object.
    */
    public void addAllMsgVarsFrom(DSIMessage fromDSIMsg) {
        addNonRowsetMsgVarsFrom(fromDSIMsg);
        addRowsetMsgVarsFrom(fromDSIMsg);
    }

    private void addNonRowsetMsgVarsFrom(DSIMessage fromDSIMsg) {
        List l = fromDSIMsg.getNonRowsetMsgVarNames();
        int len = l.size();
        String msgVarName;

        for (int i = 0; i < len; i++) {
            msgVarName = (String) l.get(i);
            // Only the first value of a multi-valued variable is copied, and names already present
            // here keep their values.
            addMsgVarIfNew(msgVarName, fromDSIMsg.getMsgVar(msgVarName));
        }
    }

    private void addRowsetMsgVarsFrom(DSIMessage fromDSIMsg) {
        List l = fromDSIMsg.getRowsetMsgVarNames();
        int len = l.size();
        String rowsetName;

        for (int i = 0; i < len; i++) {
            rowsetName = (String) l.get(i);
            addRowsetFrom(fromDSIMsg, rowsetName);
        }
    }

    private void addRowsetFrom(DSIMessage fromDSIMsg, String rowsetName) {
        // The source rows are copies, so the two messages share no row maps afterwards. Rows are
        // appended after existing ones: if this LANES has 2 rows, the first copied row becomes
        // LANES3.
        Object o = fromDSIMsg.getRowsetFor(rowsetName);
        List l = (List) o;
        List rowsetList = (List) _rowsetMap.get(rowsetName);

        if (rowsetList != null) {
            rowsetList.addAll(l);
        } else {
            _rowsetMap.put(rowsetName, l);
        }
    }

    /**
    * Takes all attachments of the message <i>fromDSIMsg</i> and copies
    * them, with their file names, to the current object.
    */
    public void addAllAttachmentsFrom(DSIMessage fromDSIMsg) {
        // Attachments of the same name here are replaced. File names are copied only when
        // Util.isValidString accepts them.
        List l = fromDSIMsg.getAllAttachmentNames();
        int len = l.size();
        String attName;
        String fileName;

        for (int i = 0; i < len; i++) {
            attName = (String) l.get(i);
            fileName = fromDSIMsg.getFileName(attName);
            if (fromDSIMsg.isAttachmentBinaryType(attName)) {
                if (Util.isValidString(fileName)) {
                    setAttachment(attName, fileName, fromDSIMsg.getAttachmentBinary(attName));
                } else {
                    setAttachment(attName, fromDSIMsg.getAttachmentBinary(attName));
                }
            } else {
                if (Util.isValidString(fileName)) {
                    setAttachment(attName, fileName, fromDSIMsg.getAttachment(attName));
                } else {
                    setAttachment(attName, fromDSIMsg.getAttachment(attName));
                }
            }
        }
    }

    /**
     * Methods for "cursoring" the contents of a DSIMessage object.  This cursoring allows the caller
     * to obtain all of the message variable entries of a DSIMessage object using a
     * first/next/prev/close style similar to cursoring a database.
     */
    public int openMsgCursor() {
        // IDs are random, never 0, and unique among open cursors. The entry list is a snapshot, so
        // later changes to the message do not show up in an open cursor. The cursor starts on the
        // first entry.
        int id = _random.nextInt();
        Integer cursorID = new Integer(id);
        while (id == 0 || (_cursorTable.containsKey(cursorID))) {
            id = _random.nextInt();
            cursorID = new Integer(id);
        }
        MsgCursor cursor = new MsgCursor();
        cursor._index = 0;
        cursor._entries = getEntries();
        _cursorTable.put(cursorID, cursor);
        return id;
    }

    private MsgCursor getMsgCursorFor(int cursorID) {
        Integer key = new Integer(cursorID);
        return (MsgCursor) _cursorTable.get(key);
    }

    /**
    * Positions cursor for the message at the first element.
    */
    public boolean msgCursorFirst(int cursorID) {
        MsgCursor cursor = getMsgCursorFor(cursorID);
        int len;

        // It can't be first if there is nothing
        if (cursor != null) {
            len = cursor._entries.size();
            if (len != 0) {
                cursor._index = 0;
                return true;
            }
        }
        return false;
    }

    /**
    * Positions cursor for the message at the last element.
    */
    public boolean msgCursorLast(int cursorID) {
        MsgCursor cursor = getMsgCursorFor(cursorID);
        int len;

        // It can't be last if there is nothing
        if (cursor != null) {
            len = cursor._entries.size();
            if (len != 0) {
                cursor._index = len - 1;
                return true;
            }
        }
        return false;
    }

    /**
    * Positions cursor for the message at the next element.
    */
    public boolean msgCursorNext(int cursorID) {
        MsgCursor cursor = getMsgCursorFor(cursorID);
        int len;

        // It can't have a next if there is nothing,
        // or if it is already as far as we can go
        if (cursor != null) {
            len = cursor._entries.size();
            if (len != 0) {
                // The index moves even when false is returned, so each extra next must be undone
                // by a prev. getMsgCursorName and getMsgCursorValue return null while the index is
                // outside the list.
                cursor._index++;
                if (cursor._index < len) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
    * Positions cursor for the message at the previous element.
    */
    public boolean msgCursorPrev(int cursorID) {
        MsgCursor cursor = getMsgCursorFor(cursorID);
        int len;

        // It can't have a previous if there is nothing,
        // or if it is already as far as we can go
        if (cursor != null) {
            len = cursor._entries.size();
            if (len != 0) {
                // As in msgCursorNext, the index moves on failure too: from index 0, prev goes to
                // -1 and a following next returns to 0.
                cursor._index--;
                if (cursor._index >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
    * Closes the cursor for the message variables.
    */
    public void closeMsgCursor(int cursorID) {
        _cursorTable.remove(new Integer(cursorID)); // It is possible that the cursorID is bogus
    }

    /**
    * Returns the name of the entry at the current cursor position, or null.
    */
    public String getMsgCursorName(int cursorID) {
        String name;
        MsgCursor cursor = getMsgCursorFor(cursorID);
        if (cursor != null && cursor._index >= 0 && cursor._index < cursor._entries.size()) {
            name = MsgVarEntry.getName(cursor._entries, cursor._index);
        } else {
            name = null;
        }
        return name;
    }

    /**
    * Returns the value of the entry at the current cursor position, or null.
    */
    public String getMsgCursorValue(int cursorID) {
        String value;
        MsgCursor cursor = getMsgCursorFor(cursorID);
        if (cursor != null && cursor._index >= 0 && cursor._index < cursor._entries.size()) {
            value = MsgVarEntry.getValue(cursor._entries, cursor._index);
        } else {
            value = null;
        }

        return value;
    }

    /**
     * Returns true if there are any message cursors remaining that haven't been closed.
     */
    public boolean isAnyOutstandingCursors() {
        return !_cursorTable.isEmpty();
    }

    public byte[] getRowsetXMLFor(String rowsetName) {
        return getXMLMarshaller().getRowsetXMLFor(this, rowsetName);
    }

    public byte[] getDSIMessageXML() {
        return getXMLMarshaller().getDSIMessageXML(this);
    }

    protected SOAPXMLDSIMessageMarshaller getXMLMarshaller() {
        // Created on first use and kept per message. copy() does not carry it over.
        if (_xmlMarshaller == null) {
            _xmlMarshaller = new SOAPXMLDSIMessageMarshaller();
        }

        return _xmlMarshaller;
    }

    /**
     * Removes trailing whitespace and control characters.
     */
    private String clipRight(String str) {
        int i, len;

        if (str != null) {
            len = str.length();
            i = len;
            // Every char from 0x00 to 0x20 counts as a trailing blank. Null is returned unchanged.
            while (i > 0 && str.charAt(i - 1) <= ' ') {
                --i;
            }
            if (i < len) {
                str = str.substring(0, i);
            }
        }
        return str;
    }

    /**
    * Copies all of the internal fields from a DSIMessage object to the current object.
    *
    * @param msg DSIMessage
    */
    public void copy(DSIMessage msg) {
        // Maps, properties, Random and memo are shared by reference, not cloned, so later changes
        // made through either message show in both. Cursors, the XML marshaller and the current
        // stem are not copied.
        _uniqueID = msg._uniqueID;
        _reqType = msg._reqType;
        _varMap = msg._varMap;
        _rowsetMap = msg._rowsetMap;
        _attachMap = msg._attachMap;
        _fileNameMap = msg._fileNameMap;
        _isValid = msg._isValid;
        _putIndex = msg._putIndex;
        _removeHelper = msg._removeHelper;
        _random = msg._random;
        _memo = msg._memo;
        _props = msg._props;
    }

    /**
     * The field order here must match readExternal. A null ID or request type is written as "" and
     * comes back as "", not null. writeUTF rejects strings longer than 65535 encoded bytes. Memo,
     * validity and cursors are not written.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        String method = "writeExternal() ";

        try {
            out.writeUTF(_uniqueID != null ? _uniqueID : "");
            out.writeUTF(_reqType != null ? _reqType : "");
            out.writeObject(_varMap);
            out.writeObject(_rowsetMap);
            out.writeObject(_attachMap);
            out.writeObject(_fileNameMap);
            out.writeObject(_props);
        } catch (IOException ex) {
            System.out.println(method + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Externalizable reads go through the public no-arg constructor, so fields not read here keep
     * their initial values; for example _isValid comes back true. The casts expect the TreeMaps
     * written by writeExternal, whose case-insensitive comparator is serialized with them, so
     * lookups stay case-insensitive.
     */
    public void readExternal(ObjectInput in) throws IOException {
        String method = "readExternal() ";

        try {
            _uniqueID = in.readUTF();
            _reqType = in.readUTF();
            _varMap = (TreeMap) in.readObject();
            _rowsetMap = (TreeMap) in.readObject();
            _attachMap = (TreeMap) in.readObject();
            _fileNameMap = (TreeMap) in.readObject();
            _props = (Properties) in.readObject();
        } catch (IOException ex) {
            System.out.println(method + ex.getMessage());
            throw ex;
        } catch (ClassNotFoundException cnf) {
            // This readExternal declares only IOException, so a missing class is rethrown as one.
            throw new IOException("Can't find class, "
                    + (cnf.getCause() != null ? cnf.getCause().getMessage() : cnf.getMessage()));
        }
    }

    /**
     * Format this object for logging
     * @return String formatted string
     */

    public String formatForLogging() {
        StringBuffer logRec = new StringBuffer();

        logRec.append("Request Type: " + getRequestType() + "\n");
        logRec.append("Message variables:" + "\n");
        // Only the first value of a multi-valued variable is printed.
        for (String key : (List<String>) getNonRowsetMsgVarNames()) {
            logRec.append(key + "=" + getMsgVar(key) + "\n");
        }
        logRec.append("\n");

        List rowsetList = getRowsetMsgVarNames();
        Iterator rowsetItr = rowsetList.iterator();
        String name;

        if (rowsetList.size() > 0) {
            logRec.append("Rowsets:" + "\n");
            while (rowsetItr.hasNext()) {
                name = (String) rowsetItr.next();
                logRec.append(" " + name);
                List rows = getRowsetFor(name);
                for (int line = 0; line < rows.size(); line++) {
                    logRec.append(" Row " + (line + 1));
                    Map elements = (Map) rows.get(line);
                    Iterator elementItr = elements.entrySet().iterator();
                    while (elementItr.hasNext()) {
                        Map.Entry mivElement = (Map.Entry) elementItr.next();
                        logRec.append("  " + mivElement.getKey() + "=" + mivElement.getValue() + "\n");
                    }
                }
            }
            logRec.append("\n");
        }

        // Add attachments
        Iterator elementItr = getAllAttachmentNames().iterator();
        String key;

        if (elementItr.hasNext()) {
            logRec.append("Attachments:" + "\n");
        }
        while (elementItr.hasNext()) {
            key = (String) elementItr.next();
            logRec.append(key + ":" + "\n");
            //
            // If it is of a binary type
            //
            if (isAttachmentBinaryType(key)) {
                //
                // Pick nice printable characters, do this so we don't find ourselves playing printer control
                //
                byte[] bytes = getAttachmentBinary(key);
                // getAttachmentBinary returns a copy, so overwriting bytes here leaves the
                // attachment unchanged. Java bytes are signed, so only 0 to 31 other than LF (10)
                // and CR (13) become a dot; high bytes stay.
                for (int i = 0; i < bytes.length; i++) {
                    byte ch = bytes[i];
                    if (ch >= 0 && ch < 32 && ch != 10 && ch != 13) {
                        bytes[i] = 46;      // dot
                    }
                }
                try {
                    // ISO-8859-1 maps each byte to exactly one char, so no byte is lost or merged.
                    logRec.append(new String(bytes, "8859_1"));
                } catch (UnsupportedEncodingException badEnc) {
                    logRec.append("Problem encoding binary buffer");
                }
                logRec.append("\n");
            } else {
                logRec.append(getAttachment(key));
                logRec.append("\n");
            }
        }

        return logRec.toString();
    }

    public void setProperty(String name, String value) {
        _props.setProperty(name, value);
    }

    public String getProperty(String name) {
        return _props.getProperty(name);
    }

    public Properties getProperties() {
        return _props;
    }

    public void setProperties(Properties newProps) {
        // A clone is stored so later changes to newProps do not reach the message; getProperties,
        // by contrast, hands out the live object. Null throws NullPointerException.
        _props = (Properties) newProps.clone();
    }

    public String getFileName(String key) {
        Object result = _fileNameMap.get(key);
        if (result != null) {
            return (String) result;
        }

        return null;
    }

    public boolean isEmpty() {
        // Request type, ID, file names and properties are not considered.
        return (_varMap.size() == 0 && _rowsetMap.size() == 0 && _attachMap.size() == 0);
    }
}
