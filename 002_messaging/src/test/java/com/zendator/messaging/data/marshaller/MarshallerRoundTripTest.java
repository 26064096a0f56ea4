package com.zendator.messaging.data.marshaller;

import static org.junit.Assert.*;

import java.util.Arrays;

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
		message.setMsgVar("USERID", "user <1> & \"two\"");
		String stem = message.addMsgRec("LANES");
		message.addToMsgRec(stem, "ID", "first");
		stem = message.addMsgRec("LANES");
		message.addToMsgRec(stem, "ID", "second");
		message.setAttachment("NOTE", "a text attachment\nline two");
		message.setAttachment("DOC", BINARY);
		return message;
	}

	static void assertSample(DSIMessage message) {
		assertEquals("SSS", message.getMsgVar("REQTYPE"));
		assertEquals("user <1> & \"two\"", message.getMsgVar("USERID"));
		assertEquals("2", message.getMsgVar("LANES"));
		assertEquals("first", message.getMsgVar("LANES1.ID"));
		assertEquals("second", message.getMsgVar("LANES2.ID"));
		assertEquals("a text attachment\nline two", message.getAttachment("NOTE").replace("\r\n", "\n"));
		assertTrue(Arrays.equals(BINARY, message.getAttachmentBinary("DOC")));
	}

	static DSIMessage roundTrip(DSIMessageMarshaller marshaller) {
		Object wire = marshaller.marshall(sample());
		assertTrue(marshaller.isType(wire));
		DSIMessage back = new DSIMessage();
		marshaller.unmarshall(wire, back);
		return back;
	}

	@Test
	public void soapMime() {
		assertSample(roundTrip(new SOAPMIMEDSIMessageMarshaller()));
	}

	@Test
	public void soapXml() {
		assertSample(roundTrip(new SOAPXMLDSIMessageMarshaller()));
	}

	@Test
	public void soapXml21() {
		assertSample(roundTrip(new SOAPXMLDSIMessageMarshaller_V_2_1()));
	}

	@Test
	public void legacy() {
		assertSample(roundTrip(new LegacyByteArrayDSIMessageMarshaller()));
	}

	@Test
	public void serialization() {
		assertSample(roundTrip(new SerializationDSIMessageMarshaller()));
	}

	@Test
	public void mail() {
		assertSample(roundTrip(new MailDSIMessageMarshaller()));
	}

	@Test
	public void xslt() {
		Object wire = new XSLTTemplateDSIMessageMarshaller().marshall(sample());
		System.out.println("XSLT: " + wire);
	}
}
