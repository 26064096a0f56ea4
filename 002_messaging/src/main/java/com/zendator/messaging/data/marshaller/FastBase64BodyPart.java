package com.zendator.messaging.data.marshaller;

import com.sun.mail.util.LineOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimePart;

/**
 * Body part holding raw bytes that are written straight out as Base64, without going through a
 * data handler.
 */
class FastBase64BodyPart extends MimeBodyPart {
	private byte[] _buf;

	public FastBase64BodyPart(byte[] buf) {
		_buf = buf;
	}

	/**
	 * A body part is a structure containing a number of attributes (as defined
	 * by MimePart) followed by a number of content bytes. So we write the
	 * headers first, and then the content bytes that are encoded in Base64
	 * format
	 * 
	 */
	public void writeTo(OutputStream os) throws IOException, MessagingException
	{
		LineOutputStream los = null;

		// Reuses the caller's LineOutputStream instead of wrapping it a second time.
		if (os instanceof LineOutputStream) {
			los = (LineOutputStream) os;
		} else {
			los = new LineOutputStream(os);
		}

		// First, write out the header
		Enumeration hdrLines = this.getNonMatchingHeaderLines(null);
		// getNonMatchingHeaderLines(null) excludes nothing, so every header line is written.
		while (hdrLines.hasMoreElements()) {
			los.writeln((String) hdrLines.nextElement());
		}

		// The CRLF separator between header and content
		los.writeln();

		// Write the content Base64 encoded
		os.write(Base64.encodeToByte(_buf, true));
		os.flush();
	}
}
