package com.zendator.messaging.data;

import java.util.List;

/**
 * Class MsgVarEntry is used to define specific elements of message variables.
 * You can access individual entries by calling getEntries() of the DSIMessage object and
 * iterating through the entries you receive. Each MsgVarEntry object contains instance
 * data representing a particular variable in the message object.
 * This data includes its name, value, and whether the variable is a rowset variable.
 */
public class MsgVarEntry {
    /**
     * For a rowset entry the name is either the stem, with the row count as value, or stemN.col
     * such as LANES2.ID.
     */
    private String _name;
    private String _value;
    /**
     * True for the rowset-count entries and the stemN.col cells produced by getEntries.
     */
    private boolean _isRowsetVar;

    /**
     * Constructs a message variable with no name, no value, and the rowset variable flag unset.
     */
    public MsgVarEntry() {}

    /**
    * Constructs a message variable with the name <i>name</i>, the value
    * <i>value</i>, and <i>rowsetFlag</i> being the value of the rowset variable flag.
    * @param name
    *        The message variable name within the DSIMessage object.
    * @param rowsetFlag
    *        Indicates whether the variable is a rowset variable or a regular message variable.
    * @param value
    *        The message variable value within the DSIMessage object.
    * @see  isRowset
    */
    public MsgVarEntry(String name, boolean rowsetFlag, String value) {
        _name = name;
        _isRowsetVar = rowsetFlag;
        _value = value;
    }

   /**
   * Returns the message variable name of the entry at index <i>ndx</i> in the list.
   * Note that a message variable with several values yields the same name several times.
   * @param msgVars
   *        The list of message variables being referenced.
   * @param ndx
   *        The index of the entry.
   */
    public static String getName(List msgVars, int ndx) {
        // ndx must be within msgVars and the element must be a MsgVarEntry; otherwise get or the
        // cast throws.
        return ((MsgVarEntry) msgVars.get(ndx)).getName();
    }

   /**
   * Returns the message variable value of the entry at index <i>ndx</i> in the list.
   * @param msgVars
   *        The list of message variables being referenced.
   * @param ndx
   *        The index of the entry.
   */
    public static String getValue(List msgVars, int ndx) {
        // A multi-valued variable contributes one entry per value, so the same name can yield
        // several values.
        return ((MsgVarEntry) msgVars.get(ndx)).getValue();
    }

    /**
    * Returns the name of the message variable.
    */
    public String getName() {
        return _name;
    }

    /**
    * Checks if the current object is a rowset variable.
    */
    public boolean isRowset() {
        return _isRowsetVar;
    }

    /**
    * Returns the current value of the current MsgVarEntry object.
    */
    public String getValue() {
        return _value;
    }
}
