/*
 * Runs the LDAP helper against an in-memory UnboundID directory, started once per class with a
 * plain and a TLS listener and a small people-and-groups tree. Tests cover binding with right and
 * wrong passwords, group searches at three levels, adding, modifying and removing an entry, and
 * binding over LDAPS with an encrypted password. Each test builds its settings through props,
 * which points at the plain listener's port; the LDAPS test swaps in the TLS port.
 */
package com.zendator.util;

import static org.junit.Assert.*;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Properties;

import javax.naming.NamingException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

public class LDAPTest {

	static final String BASE = "dc=example,dc=com";

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	static InMemoryDirectoryServer server;
	static String keyStore;

	@BeforeClass
	public static void start() throws Exception {
		// keytool from the running JDK writes an RSA key pair into a JKS file in the temporary
		// folder. The same file later serves as the server's key store and the client's trust
		// store, and a nonzero exit fails setup.
		keyStore = new File(folder.getRoot(), "ldap.jks").getPath();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ldap",
				"-keyalg", "RSA", "-keystore", keyStore, "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2").inheritIO().start();
		assertEquals(0, keytool.waitFor());

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
		// A null schema turns checking off, so attributes such as memberOf are accepted on any
		// entry.
		config.setSchema(null);
		SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore, "changeit".toCharArray(), "JKS", "ldap"), null);
		// Port 0 lets each listener take a free port; props reads the chosen one back by listener
		// name.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP", 0),
				InMemoryListenerConfig.createLDAPSConfig("LDAPS", 0, ssl.createSSLServerSocketFactory()));
		server = new InMemoryDirectoryServer(config);
		server.add("dn: " + BASE, "objectClass: domain", "dc: example");
		server.add("dn: ou=People," + BASE, "objectClass: organizationalUnit", "ou: People");
		server.add("dn: ou=Groups," + BASE, "objectClass: organizationalUnit", "ou: Groups");
		// The person and the group entries refer to each other through memberOf and member.
		server.add("dn: cn=alice,ou=People," + BASE, "objectClass: inetOrgPerson", "cn: alice", "sn: Smith",
				"userPassword: pw", "memberOf: cn=Admins,ou=Groups," + BASE);
		server.add("dn: cn=Admins,ou=Groups," + BASE, "objectClass: groupOfNames", "cn: Admins", "ou: Administrators",
				"member: cn=alice,ou=People," + BASE);
		server.startListening();
	}

	@AfterClass
	public static void stop() {
		server.shutDown(true);
	}

	static Properties props(String user, String password) {
		Properties props = new Properties();
		props.setProperty("ldap.host", "localhost");
		props.setProperty("ldap.port", String.valueOf(server.getListenPort("LDAP")));
		props.setProperty("ldap.user", user);
		props.setProperty("ldap.pwd", password);
		props.setProperty("ldap.search.base", BASE);
		return props;
	}

	static Properties manager() {
		return props("cn=Directory Manager", "secret");
	}

	@Test
	public void authenticateAndFailedBind() throws Exception {
		assertTrue(new LDAP().authenticate(props("cn=alice,ou=People," + BASE, "pw")));
		LDAP ldap = new LDAP();
		try {
			ldap.authenticate(props("cn=alice,ou=People," + BASE, "~x"));
			fail("bound with a wrong password");
		} catch (NamingException expected) {
			// After a failed bind, getError holds the result code as four digits (49 becomes 0049)
			// and the server's message.
			assertArrayEquals(new String[] { "0049", "The client provided invalid credentials for the bind process." },
					ldap.getError());
		}
	}

	@Test
	public void searchAtUserGroupAndAttributeLevels() throws Exception {
		Properties props = manager();
		ArrayList groups = new LDAP().search(props, "alice");
		assertEquals("[Admins]", groups.toString());

		// Level 2 still returns the group's cn; setting ldap.dn.identifer to ou returns that
		// attribute of the group instead.
		props.setProperty("ldap.search.level", "2");
		assertEquals("[Admins]", new LDAP().search(props, "alice").toString());

		props.setProperty("ldap.dn.identifer", "ou");
		assertEquals("[Administrators]", new LDAP().search(props, "alice").toString());

		Properties any = manager();
		// Level 3 runs the given filter with the searched name in place of the question mark and
		// returns the listed attributes, here the person's sn value.
		any.setProperty("ldap.search.level", "3");
		any.setProperty("ldap.objects.search.string", "(cn=?)");
		any.setProperty("ldap.object.attributes", "sn");
		assertTrue(new LDAP().search(any, "alice").toString(), new LDAP().search(any, "alice").toString().contains("Smith"));
	}

	@Test
	public void addModifyAndRemove() throws Exception {
		String dn = "cn=bob,ou=People," + BASE;
		LDAP ldap = new LDAP();
		ldap.setClass("inetOrgPerson");
		ldap.setAttribute("dn", dn);
		ldap.setAttribute("cn", "bob");
		ldap.setAttribute("sn", "Builder");
		assertTrue(ldap.add(manager()));
		assertEquals("Builder", server.getEntry(dn).getAttributeValue("sn"));
		// A second add of the same DN fails, and getError reports result code 68 as 0068.
		assertFalse(ldap.add(manager()));
		assertArrayEquals(new String[] { "0068", "The add operation attempted to add an entry that already exists." },
				ldap.getError());

		LDAP modify = new LDAP();
		modify.setAttribute("dn", dn);
		modify.setAttribute("mail", "bob@example.com");
		// An empty value is sent together with mail; the test checks only that modify with
		// argument 1 succeeds and sets mail.
		modify.setAttribute("description", "");
		assertTrue(modify.modify(manager(), 1));
		assertEquals("bob@example.com", server.getEntry(dn).getAttributeValue("mail"));

		LDAP remove = new LDAP();
		remove.setAttribute("dn", dn);
		assertTrue(remove.remove(manager()));
		assertNull(server.getEntry(dn));
	}

	@Test
	public void authenticateOverLdaps() throws Exception {
		// The password is sent as ~ENCRYPTED followed by DataCrypt output, so the bind only
		// succeeds if authenticate decrypts it first.
		Properties props = props("cn=alice,ou=People," + BASE, "~ENCRYPTED " + DataCrypt.encryptString("pw"));
		props.setProperty("ldap.port", String.valueOf(server.getListenPort("LDAPS")));
		props.setProperty("ldap.use.ssl", "Y");
		// The socket factory class and the trust store let the client accept the self-signed
		// certificate made in start.
		props.setProperty("ldap.ssl.socket.factory.class", "com.zendator.util.LDAPSSLSocketFactory");
		props.setProperty("ldap.ssl.trust.store", keyStore);
		props.setProperty("ldap.ssl.trust.store.pwd", "changeit");
		assertTrue(new LDAP().authenticate(props));
	}
}
