/*
 * Exercises Configuration on INI text: sections and repeated keys, XPath lookups, and editing and
 * writing out as XML that reads back. It also covers built-in ~ functions and encrypted values,
 * imported and listed INI files, CompositeConfiguration, and the Util helpers. INI has a
 * root-level entry, a Paths section and an Options section that gives mode twice.
 */
package com.zendator.util.config;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zendator.util.DataCrypt;
import com.zendator.util.Util;

public class ConfigurationTest {

	static final String INI = "; settings\nname = root value\n[Paths]\nroot = /opt/ids\nlog = ~PLATFORM logs\n"
			+ "[Options]\nmode = fast\nmode = safe\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * newFile fails if the name already exists in the folder, so each name is used once per test.
	 */
	private String write(String name, String text) throws Exception {
		String path = folder.newFile(name).getPath();
		Util.putTextToFile(text, path);
		return path;
	}

	@Test
	public void iniReadEditedWrittenAndReadAsXml() throws Exception {
		Configuration config = new Configuration(new StringReader(INI));
		assertTrue(config.isValid());
		assertFalse(config.isFileXML());
		// Entries before the first section header belong to the root section.
		assertEquals("root value", config.getValueFor(Configuration.CONFIGURATION_ROOT, "name"));
		assertEquals("/opt/ids", config.getValueFor("Paths", "root"));
		assertEquals("/opt/ids", config.getValueForXPath("section[@name='Paths']/entry[@name='root']"));
		// A repeated key keeps every value in file order.
		assertArrayEquals(new String[] { "fast", "safe" }, config.getAllValuesFor("Options", "mode"));

		config.setEntryFor("Paths", "root", "/srv/ids");
		config.addNewEntryFor("Paths", "temp", "/tmp");
		config.removeEntryFor("Paths", "log");
		// Sections nest through a path array, so Archive becomes a child of Paths.
		config.addSection(new String[] { "Paths", "Archive" });
		config.addNewEntryFor(new String[] { "Paths", "Archive" }, "days", "30");
		StringWriter xml = new StringWriter();
		config.write(xml);

		// The written form is XML, and rereading detects that.
		Configuration reread = new Configuration(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)));
		assertTrue(reread.isFileXML());
		Properties paths = reread.getPropertiesFor("Paths");
		// With log removed and temp added, Paths holds root and temp; the entry of the nested
		// Archive section is not counted.
		assertEquals(2, paths.size());
		assertEquals("/tmp", paths.getProperty("temp"));
		assertEquals("/srv/ids", paths.getProperty("root"));
		assertEquals("30", reread.getValueFor(new String[] { "Paths", "Archive" }, "days"));
		reread.setEntryFor("Paths", "temp", "/tmp/caf\u00e9");
		assertTrue(reread.getXMLForXPath("section[@name='Paths']"), reread.getXMLForXPath("section[@name='Paths']").contains("/tmp/caf\u00e9"));
	}

	@Test
	public void builtInFunctionsAndEntryReferences() {
		// The referenced text is itself encrypted; once decrypted it names section Paths and key
		// root, so ref resolves to that entry's value.
		String reference = DataCrypt.encryptString("[Paths] root =");
		Configuration config = new Configuration(new StringReader(INI + "[Functions]\nos = ~OS now\n"
				+ "secret = ~ENCRYPTED " + DataCrypt.encryptString("s3cret") + "\nref = ~ENCRYPTED " + reference + "\n"));
		// ~PLATFORM gives PC on Windows and UNIX elsewhere; ~OS gives the os.name property.
		String platform = System.getProperty("os.name").startsWith("Windows") ? "PC" : "UNIX";
		assertEquals(platform + " logs", config.getValueFor("Paths", "log"));
		assertEquals(System.getProperty("os.name") + " now", config.getValueFor("Functions", "os"));
		assertEquals("s3cret", config.getValueFor("Functions", "secret"));
		assertEquals("/opt/ids", config.getValueFor("Functions", "ref"));
	}

	@Test
	public void importsAndComposites() throws Exception {
		String shared = write("shared.ini", "[Shared]\nkey = shared value\n");
		String legacy = write("legacy.ini", "[Legacy]\nkey = legacy value\n");
		// main.ini pulls in one file through configuration-imports and another through INIFiles,
		// and both sections become readable from it.
		String main = write("main.ini", "[configuration-imports]\nimport = " + shared + "\n[INIFiles]\nFile = " + legacy
				+ "\n[Local]\nkey = local\n");
		Configuration config = new Configuration(main);
		assertEquals("shared value", config.getValueFor("Shared", "key"));
		assertEquals("legacy value", config.getValueFor("Legacy", "key"));

		config.addNewEntryFor(new String[] { "Local", "Nested" }, "x", "1");
		StringWriter written = new StringWriter();
		config.write(written);
		assertTrue(written.toString(), written.toString().contains("Nested"));
		// Writing keeps the added nested section but leaves imported values out.
		assertFalse(written.toString(), written.toString().contains("shared value"));

		CompositeConfiguration composite = new CompositeConfiguration(new String[] { legacy, shared });
		assertEquals("legacy value", composite.getValueFor("Legacy", "key"));
		assertEquals("shared value", composite.getValueFor("Shared", "key"));
	}

	@Test
	public void utilConfigHelpersAndMissingSections() throws Exception {
		String path = write("util.ini", INI);
		// getConfigFor caches by path and returns the same object on each call.
		assertSame(Util.getConfigFor(path), Util.getConfigFor(path));
		// Section and key names match here regardless of case, and a missing section gives the
		// default.
		assertEquals("/opt/ids", Util.getINIOption(path, "paths", "ROOT", "none"));
		assertEquals("none", Util.getINIOption(path, "Missing", "root", "none"));
		assertArrayEquals(new String[] { "fast", "safe" }, Util.getINIOptions(path, "Options", "mode"));
		assertEquals("/opt/ids", Util.getINIPropertiesForGroup(path, "Paths").getProperty("root"));

		Configuration config = new Configuration(path);
		// A missing section gives null and empty properties; a missing file makes the
		// configuration invalid instead of throwing.
		assertNull(config.getValueFor("Missing", "root"));
		assertTrue(config.getPropertiesFor("Missing").isEmpty());
		assertFalse(new Configuration(folder.getRoot() + "/absent.ini").isValid());
	}
}
