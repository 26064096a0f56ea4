/*
 * Declares a contract for loading a DOM document from a named file, transforming it with optional
 * parameters or an output file name, and writing it to a target file. The int results are status
 * codes, and two getters expose an error message and a throwable trace.
 */
package com.zendator.util.dom;

import java.util.Properties;

import org.w3c.dom.Document;

public interface DOMTransformer
{

    /**
     * Status constants: DOMERR_OK is zero and the other six are distinct nonzero values.
     */
    static final int    DOMERR_OK               = 0;
    static final int    DOMERR_INVALIDFILENAME  = 1;
    static final int    DOMERR_FILENOTFOUND     = 2;
    static final int    DOMERR_FILEERROR        = 3;
    static final int    DOMERR_PARSERERROR      = 4;
    static final int    DOMERR_WRITERERROR      = 5;
    static final int    DOMERR_NOCHANGE         = 6;

    public int loadDOM(String sourcefilename);
    public int unloadDOM(String trgtfilename);

    public Document getDocument();
    public boolean  setDocument(Document doc);

    public int transformDOM();
    public int transformDOM(String trgtfilename);
    public int transformDOM(Properties params);

    public String getErrorMessage();
    public String getThrowableTrace();
}
