/*
 * Decodes a byte array in a MIME transfer encoding, such as the constants below, through
 * JavaMail's MimeUtility and returns the decoded bytes.
 */
package com.zendator.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.internet.MimeUtility;

/**
 *  This class is used for decoding MIME-encoded byte data.
 *  
 */
public class Decoder 
{
	public static final String BASE_64_ENCODING = "base64";
	public static final String QUOTE_PRINTABLE_ENCODING = "quoted-printable";
	public static final String ASCII_7_BIT_ENCODING = "7bit";
	public static final String ASCII_8_BIT_ENCODING = "8bit";
	public static final String BINARY_ENCODING = "binary";
	public static final String UU_ENCODING = "uuencode";

	
	/**
	 * Null input returns null; an encoding that MimeUtility does not know makes it throw, and that
	 * exception reaches the caller.
	 */
	public static byte[] decode(byte[] value, String encoding) throws Exception
    {
		if(value == null)
		{
			return null;
		}
        
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ByteArrayInputStream bi = new ByteArrayInputStream(value);
        
        InputStream is = MimeUtility.decode(bi, encoding);
        // Closing a ByteArrayInputStream has no effect, so the decoding stream can still read from
        // it afterwards.
        bi.close();
        
        try
        {
            int c = 0;
            while((c = is.read()) != -1)
            {
                os.write((byte)c);
            }
        }
        catch (IOException e)
        {
            // Malformed or truncated input: the bytes read so far are not the data.
            is.close();
            throw e;
        }
        is.close();
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns everything
        // written.
        os.close();
        
        return os.toByteArray();
        
    }
}
