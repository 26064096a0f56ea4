package com.zendator.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.mail.internet.MimeUtility;

/**
 *  This class is used for MIME-encoding byte data: the counterpart of Decoder.
 */
public class Encoder 
{
	public static byte[] encode(byte[] value, String encoding) throws Exception
    {
		if(value == null)
		{
			return null;
		}

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        OutputStream es = MimeUtility.encode(os, encoding);
        es.write(value);
        es.close();

        return os.toByteArray();
    }
}
