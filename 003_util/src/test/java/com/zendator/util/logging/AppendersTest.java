/*
 * Configures three project log4j appenders from an XML file and checks what each writes. One is a
 * DynamicNameFileAppender whose translator class cannot be found. One is an IDSFileAppender whose
 * file name is translated by an object published in GlobalVarStorage. One is an IDSConsoleAppender
 * writing to a captured System.out. The After hook resets log4j so that appenders do not carry
 * over between tests.
 */
package com.zendator.util.logging;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zendator.util.GlobalVarStorage;
import com.zendator.util.Util;

public class AppendersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void reset() {
		LogManager.resetConfiguration();
	}

	/**
	 * Each appender gets a message-plus-newline layout, so every log call writes exactly its text
	 * and a line break.
	 */
	static String appender(String name, String cls, String params) {
		return "<appender name='" + name + "' class='com.zendator.util.logging." + cls + "'>" + params
				+ "<layout class='org.apache.log4j.PatternLayout'><param name='ConversionPattern' value='%m%n'/></layout></appender>";
	}

	@Test
	public void appendersConfiguredFromLog4jXml() throws Exception {
		String dir = folder.getRoot().getPath();
		final String[] instance = { "one" };
		// The IDS appender finds this translator under DocumentServer; it replaces INSTANCE with
		// the current array slot, so changing the slot redirects later events.
		GlobalVarStorage.getStorage().createGlobalVarFor("DocumentServer",
				(DynamicNameTranslator) template -> template.replace("INSTANCE", instance[0]));
		File config = folder.newFile("log4j.xml");
		Util.putTextToFile("<?xml version='1.0'?><log4j:configuration xmlns:log4j='http://jakarta.apache.org/log4j/'>"
				+ appender("dynamic", "DynamicNameFileAppender", "<param name='File' value='" + dir + "/plain.log'/>"
						+ "<param name='Translator' value='NoSuchTranslator'/>")
				+ appender("ids", "IDSFileAppender", "<param name='File' value='" + dir + "/ids-INSTANCE.log'/>")
				+ appender("console", "IDSConsoleAppender", "<param name='Target' value='System.out'/>")
				+ "<root><priority value='info'/><appender-ref ref='dynamic'/><appender-ref ref='ids'/>"
				+ "<appender-ref ref='console'/></root></log4j:configuration>", config.getPath());

		PrintStream stdout = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true));
		try {
			DOMConfigurator.configure(config.getPath());
			Logger log = Logger.getLogger(AppendersTest.class);
			log.info("caf\u00e9 first");
			instance[0] = "two";
			log.info("second");
		} finally {
			// Resetting closes the appenders, which flushes their files before they are read
			// below.
			LogManager.resetConfiguration();
			System.setOut(stdout);
		}

		// Despite the unknown translator name, plain.log gets both lines, while the IDS appender
		// splits them into ids-one.log and ids-two.log.
		assertEquals("caf\u00e9 first\nsecond\n", Files.readString(Path.of(dir, "plain.log"), Charset.defaultCharset()));
		assertEquals("caf\u00e9 first\n", Files.readString(Path.of(dir, "ids-one.log"), Charset.defaultCharset()));
		assertEquals("second\n", Files.readString(Path.of(dir, "ids-two.log"), Charset.defaultCharset()));
		assertEquals("caf\u00e9 first\nsecond\n", new String(console.toByteArray(), StandardCharsets.ISO_8859_1));
	}
}
