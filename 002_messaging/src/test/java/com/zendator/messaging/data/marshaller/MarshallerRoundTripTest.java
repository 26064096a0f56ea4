package com.zendator.messaging.data.marshaller;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.zendator.messaging.data.DSIMessage;

public class MarshallerRoundTripTest {

	static final byte[] BINARY = new byte[700];
	static {
		for (int i = 0; i < BINARY.length; i++) {
			BINARY[i] = (byte) (i * 7);
		}
	}

	static DSIMessage sample() {
		DSIMessage message = new DSIMessage();
		message.setMsgVar("REQTYPE", "SSS");
		message.setMsgVar("USERID", "caf\u00e9 <1> & \"two\"");
		String stem = message.addMsgRec("LANES");
		message.addToMsgRec(stem, "ID", "first");
		stem = message.addMsgRec("LANES");
		message.addToMsgRec(stem, "ID", "second");
		message.setAttachment("NOTE", "a text attachment\nline two\n");
		message.setAttachment("DOC", BINARY);
		return message;
	}

	static void assertVariables(DSIMessage message) {
		assertEquals("SSS", message.getMsgVar("REQTYPE"));
		assertEquals("caf\u00e9 <1> & \"two\"", message.getMsgVar("USERID"));
		assertEquals("first", message.getMsgVar("LANES1.ID"));
		assertEquals("second", message.getMsgVar("LANES2.ID"));
	}

	static void assertAttachments(DSIMessage message) {
		assertEquals("a text attachment\nline two\n", message.getAttachment("NOTE").replace("\r\n", "\n"));
		assertTrue(Arrays.equals(BINARY, message.getAttachmentBinary("DOC")));
	}

	static DSIMessage roundTrip(DSIMessageMarshaller marshaller, Object wire) {
		assertTrue(marshaller.isType(wire));
		DSIMessage back = new DSIMessage();
		marshaller.unmarshall(wire, back);
		return back;
	}

	@Test
	public void soapMimeRoundTripWithAttachments() {
		SOAPMIMEDSIMessageMarshaller marshaller = new SOAPMIMEDSIMessageMarshaller();
		DSIMessage back = roundTrip(marshaller, marshaller.marshall(sample()));
		assertVariables(back);
		assertAttachments(back);

		// the same instance then decodes a second message handed to unmarshall alone
		DSIMessage other = new DSIMessage();
		other.setMsgVar("REQTYPE", "OTHER");
		back = new DSIMessage();
		marshaller.unmarshall(marshaller.marshall(other), back);
		assertEquals("OTHER", back.getMsgVar("REQTYPE"));

		// a part without a Content-ID is passed over, and the rest is kept
		back = new DSIMessage();
		marshaller.unmarshall(((String) marshaller.marshall(sample())).replace("Content-ID: NOTE\r\n", ""), back);
		assertTrue(back.isValid());
		assertVariables(back);
		assertTrue(Arrays.equals(BINARY, back.getAttachmentBinary("DOC")));
	}

	@Test
	public void soapMimeUnmarshallsHttpReplyWithHeaders() {
		SOAPMIMEDSIMessageMarshaller marshaller = new SOAPMIMEDSIMessageMarshaller();
		String mime = (String) marshaller.marshall(sample());
		String reply = "Date: Thu, 17 Dec 2026 10:00:00 GMT\r\n" + mime.substring(mime.indexOf("Content-Type"));
		DSIMessage back = new DSIMessage();
		new SOAPMIMEDSIMessageMarshaller().unmarshall(reply, back);
		assertVariables(back);
		assertAttachments(back);
	}

	@Test
	public void soapXmlMarshallersRoundTrip() {
		for (DSIMessageMarshaller marshaller : new DSIMessageMarshaller[] {
				new SOAPXMLDSIMessageMarshaller(), new SOAPXMLDSIMessageMarshaller_V_2_1() }) {
			DSIMessage message = sample();
			message.setProperty("CTLBLOCK.CHANNEL", "web");
			message.setProperty("CTLBLOCK.USERID", "jo");
			message.setMsgVar("AMOUNT", "\u20ac\u00015");
			DSIMessage back = roundTrip(marshaller, marshaller.marshall(message));
			assertVariables(back);
			assertEquals(marshaller.getClass().getName(), "\u20ac?5", back.getMsgVar("AMOUNT"));
			assertEquals(marshaller instanceof SOAPXMLDSIMessageMarshaller_V_2_1 ? "{CTLBLOCK.USERID=jo, CTLBLOCK.CHANNEL=web}"
					: "{CTLBLOCK.CHANNEL=web}", back.getProperties().toString());
		}
		String xml = new String(sample().getDSIMessageXML(), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<VAR NAME=\"ID\">second</VAR>"));
		assertTrue(xml, xml.contains("caf\u00e9"));

		SOAPXMLDSIMessageMarshaller_V_2_1 marshaller = new SOAPXMLDSIMessageMarshaller_V_2_1();
		DSIMessage unwritable = sample();
		unwritable.setRequestType("SSS");
		unwritable.setProperty("CTLBLOCK.1ST", "x");
		assertNull(marshaller.getDSIMessageXML(unwritable));
		xml = new String(marshaller.getDSIMessageXML(new DSIMessage()), StandardCharsets.UTF_8);
		assertFalse(xml, xml.contains("SSS"));
	}

	@Test
	public void xsltTemplateMarshallerBuildsTheMessage() throws Exception {
		XSLTTemplateDSIMessageMarshaller marshaller = new XSLTTemplateDSIMessageMarshaller();
		String plain = (String) marshaller.marshall(sample());
		assertTrue(plain, plain.contains("<VAR NAME=\"ID\">second</VAR>"));
		assertTrue(plain, plain.contains("<DATA>a text attachment"));

		marshaller.setMarshallerText("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:template match='/'><REQ><xsl:value-of select='//MSGVARS/VAR[@NAME=\"REQTYPE\"]'/></REQ></xsl:template>"
				+ "</xsl:stylesheet>");
		String transformed = (String) marshaller.marshall(sample());
		assertTrue(transformed, transformed.contains("<REQ>SSS</REQ>"));	}

	@Test
	public void formDataPostBecomesMessage() throws Exception {
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"REQTYPE\"\r\n\r\nSSS\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"MSGVAR-1\"\r\n\r\nDOC\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"ATTACHMENT-1\"; filename=\"d.bin\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n";
		ByteArrayOutputStream post = new ByteArrayOutputStream();
		byte[] tail = "\r\n--XyZ--\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int length = body.length() + BINARY.length + tail.length;
		post.write(("POST /ids HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=XyZ\r\nContent-Length: "
				+ length + "\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
		post.write(BINARY);
		post.write(tail);

		DSIMessage back = roundTrip(new FormDataDSIMessageMarshaller(), post.toByteArray());
		assertEquals("SSS", back.getRequestType());
		assertNull(back.getMsgVar("MSGVAR-1"));
		assertTrue(Arrays.equals(BINARY, back.getAttachmentBinary("DOC")));
	}

	@Test
	public void legacyAndSerializationRoundTrip() {
		DSIMessage back = roundTrip(new LegacyByteArrayDSIMessageMarshaller(),
				new LegacyByteArrayDSIMessageMarshaller().marshall(sample()));
		assertEquals("caf\u00e9 <1> & \"two\"", back.getMsgVar("USERID"));
		assertAttachments(back);

		SerializationDSIMessageMarshaller serialization = new SerializationDSIMessageMarshaller();
		back = roundTrip(serialization, serialization.marshall(sample()));
		assertVariables(back);
		assertAttachments(back);
	}

	@Test
	public void mailRoundTripPlainAndEncrypted() throws Exception {
		String[][] settings = { {}, { "mail.encryption", "Y" },
				{ "mail.encryption", "Y", "mail.encryption.class", "com.zendator.util.AESEncryptor" },
				{ "mail.attachments.encryption", "Y", "mail.encryption.class", "com.zendator.util.AESEncryptor" } };
		for (String[] setting : settings) {
			DSIMessage message = sample();
			for (int i = 0; i < setting.length; i += 2) {
				message.setProperty(setting[i], setting[i + 1]);
			}
			ByteArrayOutputStream wire = mailWire(message);
			boolean bodyEncrypted = setting.length > 0 && setting[0].equals("mail.encryption");
			String text = new String(wire.toByteArray(), StandardCharsets.ISO_8859_1);
			assertEquals(bodyEncrypted, !text.contains("<DSIMSG"));
			assertTrue(text, text.contains("Message-ID: <"));

			DSIMessage back = roundTrip(new MailDSIMessageMarshaller(), wire.toByteArray());
			assertVariables(back);
			assertAttachments(back);
		}
	}

	@Test
	public void mailSinglePartQuotedPrintableDecodedOnce() throws Exception {
		DSIMessage message = new DSIMessage();
		message.setMsgVar("CUSTOMER", "Zo\u00eb Brandt");
		message.setMsgVar("NOTE", "rate=20% off");
		DSIMessage back = roundTrip(new MailDSIMessageMarshaller(), mailWire(message).toByteArray());
		assertEquals("Zo\u00eb Brandt", back.getMsgVar("CUSTOMER"));
		assertEquals("rate=20% off", back.getMsgVar("NOTE"));
	}

	static ByteArrayOutputStream mailWire(DSIMessage message) throws Exception {
		MimeMessage mail = (MimeMessage) new MailDSIMessageMarshaller().marshall(message);
		mail.setFrom(new InternetAddress("client@localhost"));
		mail.setRecipients(Message.RecipientType.TO, "ids@localhost");
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		mail.writeTo(wire);
		return wire;
	}
}
