/*
 * Reads raw bytes that hold header lines with Content-Length and a multipart/form-data
 * Content-Type, followed by the body. unmarshall locates these headers and hands the body to
 * commons-fileupload through FDRequestContext and an in-memory item factory. Plain fields become
 * message variables, and file fields become attachments, optionally renamed by a matching MSGVAR-
 * variable. marshall delegates to the SOAP XML marshaller, so replies are not written as form
 * data.
 */
package com.zendator.messaging.data.marshaller;

import com.zendator.messaging.data.DSIMessage;
import com.zendator.util.DataTranslator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;

public class FormDataDSIMessageMarshaller implements DSIMessageMarshaller
{
  /**
   * isType scans only the first 4096 bytes for the multipart content type line.
   */
  private static final int MAX_HEADER_COUNT = 4096;

  private static final String ATTACH_PREFIX = "ATTACHMENT-";
  private static final String MSGVAR_PREFIX = "MSGVAR-";

  private static final String CONTENT_TYPE_TEST_TEXT = "Content-Type: multipart/form-data; ";
  private static final byte[] CONTENT_TYPE_TEST = DataTranslator.stringToBytes(CONTENT_TYPE_TEST_TEXT);
  private static final String CONTENT_TYPE_TEXT = "Content-Type: ";
  private static final byte[] CONTENT_TYPE = DataTranslator.stringToBytes(CONTENT_TYPE_TEXT);
  private static final String CONTENT_LENGTH_TEXT = "Content-Length: ";
  private static final byte[] CONTENT_LENGTH = DataTranslator.stringToBytes(CONTENT_LENGTH_TEXT);
  private static final String LINE_END_TEXT = "\r\n";
  private static final byte[] LINE_END = DataTranslator.stringToBytes(LINE_END_TEXT);
  private static final String HEADER_END_TEXT = "\r\n\r\n";
  private static final byte[] HEADER_END = DataTranslator.stringToBytes(HEADER_END_TEXT);

  /**
   * Shared empty array returned by getObjectTemplate; its type is byte[], the type isType and
   * unmarshall accept.
   */
  private static final byte[] TEMPLATE = new byte[0];

  /**
   * Outgoing messages are written in SOAP XML form.
   */
  private SOAPXMLDSIMessageMarshaller _xmlMarshaller = new SOAPXMLDSIMessageMarshaller();

  public FormDataDSIMessageMarshaller()
  {
  }

  public String getDescription()
  {
    return "Zendator Multipart form/data marshaller";
  }

  public Object getObjectTemplate()
  {
    return TEMPLATE;
  }

  public boolean isType(Object data)
  {
    if (!(data instanceof byte[]))
    {
      return false;
    }

    byte[] testBytes = (byte[])data;
    int max = Math.min(testBytes.length,MAX_HEADER_COUNT);
    // The match needs the exact case and spacing of the header text, including the trailing
    // semicolon and space.
    int index = DataTranslator.indexOf(testBytes,0,max,CONTENT_TYPE_TEST,0,CONTENT_TYPE_TEST.length,0);
    if (index == -1)
    {
      return false;
    }

    return true;
  }

  public Object marshall(DSIMessage message)
  {
    return _xmlMarshaller.marshall(message);
  }

  public void unmarshall(Object data,DSIMessage message)
  {
    // Clearing first means every early return below leaves an empty message rather than values
    // from an earlier one.
    message.setRequestType("");
    message.setUniqueID("");
    message.removeAllMsgVars();
    message.removeAllAttachments();

    try
    {
      byte[] buffer = (byte[])data;
      // Early returns for missing or malformed headers leave the message valid; only an exception
      // marks it invalid.
      int headerEnd = DataTranslator.indexOf(buffer,0,buffer.length,HEADER_END,0,HEADER_END.length,0);
      if (headerEnd < 0)
      {
        return;
      }

      // max is the offset just past the blank line, e.g. headerEnd 100 gives 104; header searches
      // stop there and the body starts there.
      int max = headerEnd + HEADER_END.length;
      int lengthStart = DataTranslator.indexOf(buffer,0,max,CONTENT_LENGTH,0,CONTENT_LENGTH.length,0);
      if (lengthStart < 0)
      {
        return;
      }
      lengthStart = lengthStart + CONTENT_LENGTH.length;
      // The CRLF search starts at the value, so the length text is exactly the bytes between
      // "Content-Length: " and its line end.
      int lengthEnd = DataTranslator.indexOf(buffer,0,max,LINE_END,0,LINE_END.length,lengthStart);
      if (lengthEnd < 0)
      {
        return;
      }
      int length = -1;
      try
      {
        // ISO8859_1 maps each byte to one char. A non-numeric value makes parseInt throw and is
        // mapped to -1, which returns early, as does a literal -1.
        length = Integer.parseInt(new String(buffer,lengthStart,lengthEnd - lengthStart,"ISO8859_1"));
      }
      catch (Exception ex)
      {
        length = -1;
      }
      if (length == -1)
      {
        return;
      }

      int contentTypeStart = DataTranslator.indexOf(buffer,0,max,CONTENT_TYPE,0,CONTENT_TYPE.length,0);
      if (contentTypeStart < 0)
      {
        return;
      }
      contentTypeStart = contentTypeStart + CONTENT_TYPE.length;
      int contentTypeEnd = DataTranslator.indexOf(buffer,0,max,LINE_END,0,LINE_END.length,contentTypeStart);
      if (contentTypeEnd < 0)
      {
        return;
      }
      // The full value keeps the boundary parameter, which FileUpload needs to split the body into
      // parts.
      String contentType = new String(buffer,contentTypeStart,contentTypeEnd - contentTypeStart,"ISO8859_1");

      FDRequestContext requestContext = new FDRequestContext(contentType,buffer,max,length);
      MemoryFileItemFactory factory = new MemoryFileItemFactory();
      FileUpload fileUpload = new FileUpload(factory);
      List<FileItem> items = (List<FileItem>)fileUpload.parseRequest(requestContext);
      // Attachments are collected first and renamed only after every field is read, because the
      // MSGVAR- variable that names one may come later in the body.
      Map attachments = new HashMap();
      for(FileItem item : items)
      {
        // A non-null file name marks a file part: text/plain files are kept as ISO8859_1 strings
        // and others as bytes. A repeated field name keeps the last part.
        if (item.getName() != null)
        {
          if (item.getContentType().startsWith("text/plain"))
          {
            attachments.put(item.getFieldName(),item.getString("ISO8859_1"));
          }
          else
          {
            attachments.put(item.getFieldName(),item.get());
          }
        }
        else
        {
          String name = item.getFieldName();
          String value = item.getString("ISO8859_1");
          // Every plain field becomes a message variable. REQTYPE and UNIQUEID, matched
          // case-insensitively, also set the request type and unique ID.
          message.setMsgVar(name,value);
          if (name.equalsIgnoreCase("REQTYPE"))
          {
            message.setRequestType(value);
          }
          if (name.equalsIgnoreCase("UNIQUEID"))
          {
            message.setUniqueID(value);
          }
        }
      }
      for(String key : (Set<String>)attachments.keySet())
      {
        // An ATTACHMENT-x field takes its name from the MSGVAR-x message variable, if present
        String name = key;
        // The prefix test ignores case, e.g. field attachment-1 looks up MSGVAR-1. A found
        // variable supplies the attachment name and is removed, so it does not also remain as a
        // variable.
        if (key.toUpperCase().startsWith(ATTACH_PREFIX) == true)
        {
          String msgVarKey = MSGVAR_PREFIX + key.substring(ATTACH_PREFIX.length());
          String msgVarValue = message.getMsgVar(msgVarKey);
          if (msgVarValue != null)
          {
            name = msgVarValue;
            message.removeMsgVar(msgVarKey);
          }
        }
        Object value = attachments.get(key);
        // Strings come only from text/plain parts; all other values are byte arrays.
        if (value instanceof String)
        {
          message.setAttachment(name,(String)value);
        }
        else
        {
          message.setAttachment(name,(byte[])value);
        }
      }
    }
    catch (Exception ex)
    {
      // Values set before the failure remain in the message, which is marked invalid.
      ex.printStackTrace();
      message.setValid(false);
    }
  }

  /**
   * Exposes the body slice of the buffer to FileUpload. It reports no character encoding, and its
   * length is the parsed Content-Length.
   */
  class FDRequestContext implements RequestContext
  {
    String _contentType;
    int _contentLength;
    byte[] _content;
    int _contentOffset;

    FDRequestContext(String contentType,byte[] content,int contentOffset,int contentLength)
    {
      _contentType = contentType;
      _contentLength = contentLength;
      _content = content;
      _contentOffset = contentOffset;
    }

    public String getCharacterEncoding()
    {
      return null;
    }

    public int getContentLength()
    {
      return _contentLength;
    }

    public String getContentType()
    {
      return _contentType;
    }

    public InputStream getInputStream() throws IOException
    {
      // ByteArrayInputStream clamps the length to the bytes left, so a Content-Length larger than
      // the buffer's remainder yields a shorter stream.
      return new ByteArrayInputStream(_content,_contentOffset,_contentLength);
    }
  }
}
