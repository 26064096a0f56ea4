package com.zendator.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void nativeExecerRunsAndWatchesProcesses() throws Exception {
		assertTrue(String.valueOf(NativeExecer.getInvalidReason()), NativeExecer.isValid());
		assertEquals(0, NativeExecer.exec("true"));
		assertEquals(3, NativeExecer.exec(new String[] { "sh", "-c", "'exit 3'" }));

		long pid = NativeExecer.startProcess("sleep 30", folder.getRoot().getPath(), null);
		assertTrue(pid > 0);
		assertTrue(NativeExecer.isProcessAlive(pid));
		assertTrue(NativeExecer.killProcess(pid));
		for (int i = 0; i < 50 && NativeExecer.isProcess(pid); i++) {
			Thread.sleep(20);
		}
		assertEquals(NativeExecer.PROC_DEAD, NativeExecer.getProcessStatus(pid));

		long self = ProcessHandle.current().pid();
		assertEquals(self, NativeExecer.getCurrentProcessID());
		assertEquals("log." + self, BuiltInFunctions.getPIDText("log.~PID"));
	}

	@Test
	public void xslTransformToFileAndBuffer() throws Exception {
		File source = folder.newFile("in.xml");
		Util.putTextToFile("<?xml version='1.0'?><doc><name>IDS</name></doc>", source.getPath());
		File template = folder.newFile("t.xsl");
		Util.putTextToFile("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:output method='text'/><xsl:param name='greeting'/>"
				+ "<xsl:template match='/'><xsl:value-of select='$greeting'/><xsl:text> </xsl:text><xsl:value-of select='doc/name'/></xsl:template>"
				+ "</xsl:stylesheet>", template.getPath());
		Properties params = new Properties();
		params.setProperty("greeting", "Hello");

		assertEquals("Hello IDS", XslTransformer.transform(source.getPath(), template.getPath(), "buffer", params));
		String output = new File(folder.getRoot(), "out.txt").getPath();
		assertEquals(output, XslTransformer.transform(source.getPath(), template.getPath(), output, params));
		assertEquals("Hello IDS", new String(Util.getBinaryFromFile(output), StandardCharsets.ISO_8859_1));
		assertNull(XslTransformer.transform(source.getPath(), null, "buffer", params));
		Util.putBinaryToFile("<?xml version='1.0' encoding='UTF-8'?><doc><name>Zo\u00eb</name></doc>".getBytes(StandardCharsets.UTF_8), source.getPath());
		assertEquals("Hello Zo\u00eb", XslTransformer.transform(source.getPath(), template.getPath(), "buffer", params));
	}

	@Test
	public void zipArgumentsAndPropertiesFiles() throws Exception {
		File docs = folder.newFolder("docs");
		Util.putTextToFile("one", new File(docs, "a.txt").getPath());
		Util.putBinaryToFile(new byte[] { 1, 2, 3 }, new File(docs, "b.bin").getPath());
		String zip = new File(folder.getRoot(), "docs.zip").getPath();
		Util.zip(docs, zip, true);
		int entries = 0;
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				entries++;
				assertEquals(entry.getName().equals("a.txt") ? "one" : "\u0001\u0002\u0003",
						new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
			}
		}
		assertEquals(2, entries);
		assertEquals(0, docs.list().length);

		Properties args = Util.parseArgs("name=IDS;empty=;bad;port=80", ';');
		assertEquals(3, args.size());
		assertEquals("IDS", args.getProperty("name"));
		assertEquals("", args.getProperty("empty"));
		assertEquals("80", args.getProperty("port"));

		File props = folder.newFile("a.properties");
		Util.putTextToFile("key = value\n", props.getPath());
		assertEquals("value", Util.parsePropertiesFile(props.getPath()).getProperty("key"));
		assertNull(Util.parsePropertiesFile(folder.getRoot() + "/none.properties"));
	}

	@Test
	public void encoderAndDecoderAreInverse() throws Exception {
		byte[] data = "caf\u00e9 line\r\nnext".getBytes(StandardCharsets.ISO_8859_1);
		byte[] encoded = Encoder.encode(data, Decoder.BASE_64_ENCODING);
		assertEquals("Y2Fm6SBsaW5lDQpuZXh0", new String(encoded, StandardCharsets.ISO_8859_1).trim());
		assertArrayEquals(data, Decoder.decode(encoded, Decoder.BASE_64_ENCODING));
		try {
			Decoder.decode("Y2Fm6SBsaW5".getBytes(StandardCharsets.ISO_8859_1), Decoder.BASE_64_ENCODING);
			fail("truncated input decoded");
		} catch (IOException expected) {
		}
	}
}
