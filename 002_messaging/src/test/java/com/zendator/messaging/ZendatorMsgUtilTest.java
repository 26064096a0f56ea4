/*
 * Tests how ZendatorMsgUtil picks marshallers and reads queue settings. An empty properties set
 * gives the SOAP MIME marshaller, marshaller.class overrides it, and a class name that is not a
 * marshaller gives null. Name lists drop unknown classes, while null gives five defaults. Settings
 * come from INI or nested XML files written to a temporary folder, and the default list's isType
 * checks are run against real wire forms.
 */
package com.zendator.messaging;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zendator.idsewps.attachment.EWPSAttachmentMarshaller;
import com.zendator.messaging.data.DSIMessage;
import com.zendator.messaging.data.marshaller.DSIMessageMarshaller;
import com.zendator.messaging.data.marshaller.FormDataDSIMessageMarshaller;
import com.zendator.messaging.data.marshaller.LegacyByteArrayDSIMessageMarshaller;
import com.zendator.messaging.data.marshaller.SOAPMIMEDSIMessageMarshaller;
import com.zendator.messaging.data.marshaller.SerializationDSIMessageMarshaller;
import com.zendator.util.Util;

public class ZendatorMsgUtilTest {

	/**
	 * The class name used both as the marshaller.class value and as an entry in name lists.
	 */
	private static final String LEGACY = LegacyByteArrayDSIMessageMarshaller.class.getName();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the text into a new file in the rule's temporary folder and returns its path for the
	 * lookups.
	 */
	private String write(String name, String text) throws Exception {
		String path = folder.newFile(name).getPath();
		Util.putTextToFile(text, path);
		return path;
	}

	@Test
	public void marshallerChosenByPropertiesOrName() throws Exception {
		Properties props = new Properties();
		assertTrue(ZendatorMsgUtil.getMarshallerFor(props) instanceof SOAPMIMEDSIMessageMarshaller);
		props.setProperty("marshaller.class", LEGACY);
		assertTrue(ZendatorMsgUtil.getMarshallerFor(props) instanceof LegacyByteArrayDSIMessageMarshaller);
		// java.lang.String exists but is not a marshaller, so the lookup gives null instead of
		// throwing.
		assertNull(ZendatorMsgUtil.getMarshallerFor("java.lang.String"));
	}

	@Test
	public void marshallerListFromNamesOrDefaults() {
		// The unresolvable name is skipped rather than failing the whole list, leaving one
		// marshaller.
		DSIMessageMarshaller[] named = ZendatorMsgUtil.getMarshallersForClassNames(
				new String[] { "no.such.Marshaller", LEGACY });
		assertEquals(1, named.length);
		assertTrue(named[0] instanceof LegacyByteArrayDSIMessageMarshaller);

		DSIMessageMarshaller[] defaults = ZendatorMsgUtil.getMarshallersForClassNames(null);
		assertEquals(5, defaults.length);
		assertTrue(defaults[0] instanceof EWPSAttachmentMarshaller);
	}

	@Test
	public void propertiesAndMarshallerFromIniAndXmlFiles() throws Exception {
		// Spaces around '=' are allowed in the INI form, and the value read back must be trimmed.
		String ini = write("queue.ini", "marshaller.class = " + LEGACY + "\nhttp.url = http://localhost:1/ids\n");
		assertEquals("http://localhost:1/ids", ZendatorMsgUtil.getPropertiesForFile(ini).getProperty("http.url"));
		assertTrue(ZendatorMsgUtil.getMarshallerForFile(ini) instanceof LegacyByteArrayDSIMessageMarshaller);

		// The entry sits three sections deep, under DocumentClient, then messaging, then queue,
		// and is still read as a flat property.
		String xml = write("queue.xml", "<?xml version=\"1.0\"?><configuration><section name=\"DocumentClient\">"
				+ "<section name=\"messaging\"><section name=\"queue\"><entry name=\"http.url\">http://localhost:2/ids</entry>"
				+ "</section></section></section></configuration>");
		assertEquals("http://localhost:2/ids", ZendatorMsgUtil.getPropertiesForFile(xml).getProperty("http.url"));
		// A file that does not exist gives empty properties rather than an exception.
		assertTrue(ZendatorMsgUtil.getPropertiesForFile(folder.getRoot() + "/missing.ini").isEmpty());
	}

	@Test
	public void isTypePicksTheMarshallerOfEachWireForm() {
		DSIMessage message = new DSIMessage();
		message.setMsgVar("REQTYPE", "SSS");
		DSIMessageMarshaller[] all = ZendatorMsgUtil.getMarshallersForClassNames(null);
		DSIMessageMarshaller[] writers = { new SOAPMIMEDSIMessageMarshaller(), new SerializationDSIMessageMarshaller(),
				new LegacyByteArrayDSIMessageMarshaller() };
		for (DSIMessageMarshaller writer : writers) {
			Object wire = writer.marshall(message);
			DSIMessageMarshaller chosen = null;
			// The first candidate in list order whose isType accepts the wire wins. For SOAP MIME
			// output that is EWPSAttachmentMarshaller, which passes because it extends
			// SOAPMIMEDSIMessageMarshaller.
			for (DSIMessageMarshaller candidate : all) {
				if (candidate.isType(wire)) {
					chosen = candidate;
					break;
				}
			}
			assertTrue(writer.getClass() + " chose " + chosen, chosen != null && writer.getClass().isInstance(chosen));
			// The form-data marshaller must reject all three wire forms, so it can never be picked
			// for them.
			assertFalse(new FormDataDSIMessageMarshaller().isType(wire));
		}
	}
}
