/*
 * Keeps an uploaded part's bytes in a growing in-memory buffer. Callers write through
 * getOutputStream, and every read (get, getInputStream, getSize, getString) takes a fresh copy of
 * everything written so far. Nothing touches disk: delete and write(File) do nothing, and
 * isInMemory is always true.
 */
package com.zendator.messaging.data.marshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.fileupload.FileItem;

/**
 * Implementation of the <code>org.apache.commons.fileupload.FileItem</code>
 * interface that keeps binary data in memory rather than using a temporary disk file.
 */
public class MemoryFileItem implements FileItem
{
    /**
     * The default character set name.
     */
    public static final String DEFAULT_CHARSET = "ISO-8859-1";

    private ByteArrayOutputStream _baos;
    private String _fieldName;
    private String _fileName;
    private String _contentType;
    private boolean _isFormField;

	public MemoryFileItem(String fieldName, String contentType, boolean isFormField, String fileName)
	{
		_baos = new ByteArrayOutputStream();
		_fieldName = fieldName;
		_contentType = contentType;
		_isFormField = isFormField;
		_fileName = fileName;
	}

	public void delete()
	{}

	public byte[] get()
	{
		return _baos.toByteArray();
	}

    public String getContentType()
	{
		return _contentType;
	}

    public String getFieldName()
	{
		return _fieldName;
	}

    public InputStream getInputStream() throws IOException
	{
		return new ByteArrayInputStream(_baos.toByteArray());
	}

    public String getName()
	{
		return _fileName;
	}

	/**
	 * Returns the live buffer rather than a copy, so bytes written later show up in later reads.
	 */
	public OutputStream getOutputStream() throws IOException
	{
		return _baos;
	}

    public long getSize()
	{
		// Measures a full copy of the buffer, so each call costs time in proportion to the data
		// written.
		return _baos.toByteArray().length;
	}

    public String getString()
	{
		// ISO-8859-1 maps each byte to exactly one char, so no byte is lost in decoding.
		return new String(get(), java.nio.charset.Charset.forName(DEFAULT_CHARSET));
	}

    public String getString(String charset) throws UnsupportedEncodingException
	{
		return new String(get(), charset);
	}

    public boolean isFormField()
	{
		return _isFormField;
	}

    public boolean isInMemory()
	{
		return true;
	}

	public void setFieldName(String name)
	{
		_fieldName = name;
	}

    public void setFormField(boolean state)
	{
		_isFormField = state;
	}

    public void write(File file) throws Exception
	{}
}
