/*
 * Sends mail through MailUtil to a GreenMail SMTP server on port 3026 that is recreated for each
 * test, then inspects what arrived. Tests cover the body, file attachments, in-memory attachments
 * and priority. They also cover encrypted subjects, bodies and attachments with the default
 * encryptor and with AES, and the return code and message when sending fails.
 */
package com.zendator.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class MailUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	GreenMail greenMail;

	@Before
	public void start() {
		greenMail = new GreenMail(new ServerSetup(3026, "localhost", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
	}

	@After
	public void stop() {
		greenMail.stop();
	}

	/**
	 * Settings come as name, value pairs that override the defaults; an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	Properties props(String... settings) {
		Properties props = new Properties();
		props.setProperty("mail.server", "localhost");
		props.setProperty("mail.port", "3026");
		props.setProperty("mail.to", "ids@localhost");
		props.setProperty("mail.from", "client@localhost");
		for (int i = 0; i < settings.length; i += 2) {
			props.setProperty(settings[i], settings[i + 1]);
		}
		return props;
	}

	static byte[] content(Part part) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = part.getInputStream()) {
			in.transferTo(out);
		}
		return out.toByteArray();
	}

	static String text(Part part) throws Exception {
		// ISO-8859-1 maps each byte to one char, so the text keeps byte values unchanged for later
		// re-encoding.
		return new String(content(part), StandardCharsets.ISO_8859_1);
	}

	static String decrypted(String text) {
		// Encrypted text carries a ~Encrypted prefix, which is stripped before DataCrypt decrypts
		// the rest.
		return DataCrypt.decryptString(text.trim().replaceFirst("^~Encrypted ", ""));
	}

	@Test
	public void sendsBodyAttachmentsAndPriority() throws Exception {
		File readme = folder.newFile("README");
		Util.putTextToFile("read me", readme.getPath());
		MailUtil mail = new MailUtil(props("mail.subject", "Report", "mail.body", "See attached.", "mail.priority", "HIGH",
				"mail.attachments", readme.getPath()));
		assertEquals(0, mail.send());
		Hashtable<String, Object> attachments = new Hashtable<String, Object>();
		attachments.put("notes.txt", "some notes");
		attachments.put("data.bin", new byte[] { 1, 2, (byte) 200 });
		assertEquals(0, mail.send("Second", "Two attachments.", attachments));

		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(2, received.length);
		assertEquals("Report", received[0].getSubject());
		// Priority HIGH arrives as X-Priority 1.
		assertEquals("1", received[0].getHeader("X-Priority")[0]);
		// With attachments the message is multipart: part 0 is the body, and part 1 is the file
		// under its base name.
		Multipart first = (Multipart) received[0].getContent();
		assertEquals("See attached.", text(first.getBodyPart(0)));
		assertEquals("README", first.getBodyPart(1).getFileName());
		assertEquals("read me", text(first.getBodyPart(1)));

		Multipart second = (Multipart) received[1].getContent();
		assertEquals(3, second.getCount());
		// Hashtable order is not fixed, so the two attachments are matched by file name; a String
		// arrives as text and a byte[] arrives unchanged.
		for (int i = 1; i < 3; i++) {
			Part part = second.getBodyPart(i);
			if (part.getFileName().equals("notes.txt")) {
				assertEquals("some notes", text(part));
			} else {
				assertArrayEquals(new byte[] { 1, 2, (byte) 200 }, content(part));
			}
		}
	}

	@Test
	public void attachmentsWithoutBodyAndEncrypted() throws Exception {
		File file = folder.newFile("data.xml");
		Util.putTextToFile("<a/>", file.getPath());
		assertEquals(0, new MailUtil(props("mail.encryption", "Y", "mail.subject", "Secret", "mail.attachments", file.getPath())).send());
		Hashtable<String, Object> attachments = new Hashtable<String, Object>();
		attachments.put("notes.txt", "some notes");
		assertEquals(0, new MailUtil(props("mail.encryption", "Y", "mail.encryption.class", "com.zendator.util.AESEncryptor"))
				.send("Secret", "body text", attachments));

		MimeMessage[] received = greenMail.getReceivedMessages();
		// With mail.encryption set and no class named, the subject and file content go through
		// DataCrypt, and the file name gains a ~Encrypted prefix.
		assertEquals("Secret", decrypted(received[0].getSubject()));
		// No body was set, so the file is part 0.
		Part file0 = ((Multipart) received[0].getContent()).getBodyPart(0);
		assertEquals("~Encrypted data.xml", file0.getFileName());
		assertEquals("<a/>", decrypted(text(file0)));

		Multipart aes = (Multipart) received[1].getContent();
		// With AESEncryptor the body is AES output wrapped in DataCrypt text, so it is unwrapped
		// first and then AES-decrypted; the attachment is AES output alone.
		byte[] body = decrypted(text(aes.getBodyPart(0))).getBytes(StandardCharsets.ISO_8859_1);
		assertEquals("body text", new String(new AESEncryptor().decrypt(body), StandardCharsets.ISO_8859_1));
		assertEquals("some notes", new String(new AESEncryptor().decrypt(content(aes.getBodyPart(1))), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void refusedSendReportsTheError() {
		MailUtil mail = new MailUtil(props("mail.port", "1", "mail.body", "x"));
		// Port 1 refuses the connection, so send returns 1 and keeps the exception text.
		assertEquals(1, mail.send());
		assertTrue(mail.getLastErrorMessage(), mail.getLastErrorMessage().contains("Connection refused"));

		// An encryptor class that cannot be loaded also makes send return 1, and nothing reaches
		// the server.
		MailUtil missingEncryptor = new MailUtil(props("mail.encryption", "Y", "mail.encryption.class", "com.zendator.util.NoSuchEncryptor"));
		assertEquals(1, missingEncryptor.send("x"));
		assertEquals(0, greenMail.getReceivedMessages().length);
	}
}
