package com.zendator.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

/**
 * <p>
 * LDAPSSLSocketFactory is responsible for providing the SSL protocol
 *	for LDAP lookups.
 * </p>
  */
public class LDAPSSLSocketFactory extends SSLSocketFactory {
	private static SSLSocketFactory factory = null;
	private static boolean bInit = false;

	private static String sslProtocol;
	private static String keyStoreType;
	private static String keyManagerType;
	private static String keyStore;
	private static String keyStorePassword;
	private static String trustStoreType;
	private static String trustManagerType;
	private static String trustStore;
	private static String trustStorePassword;
	private static String cipherSuitesString = null;

	/**
	 *  key of the LDAP SSL properties in the global storage.
	 */
	static final String LDAP_SSL_PROPERTIES = "LDAP.SSL.PROPERTIES"; 

	/**
	 *  some internal default values.
	 */
	static final String DEFAULT_SSL_PROTOCOL = "TLS"; 
	static final String DEFAULT_KEY_STORE_TYPE = "JKS"; 
	static final String DEFAULT_KEY_MANAGER_TYPE = "SunX509"; 	

	private static final Object _lock = new Object();
	private static Logger log = Logger.getLogger(LDAPSSLSocketFactory.class.getName());

	private static String[] cipherSuites = null;

	/**
	 * initializes the object.
	 */
	private void init() {
		String prefix = "init():  ";

		try {
			// Settings are read from global storage once per JVM. Later changes to the stored
			// properties are ignored. bInit is set only after every read succeeds, so a failed
			// read (for example, when no properties are stored) is tried again by the next
			// constructor.
			if (bInit == false) {
				Properties ssl = (Properties)GlobalVarStorage.getStorage().getGlobalVarFor(LDAP_SSL_PROPERTIES);

				if(log.isDebugEnabled()){
					log.debug("************ssl ldap properties**********");

					// dump the properties sorted by key, hiding password values
				    SortedSet<Object> keys = Collections.synchronizedSortedSet(new TreeSet<Object>(ssl.keySet()));
					for(Object key : keys) {
						String val = ssl.getProperty((String)key);
						// Password values are masked so the debug dump never writes them to the
						// log.
						if ("key.store.pwd".equals(key) || "trust.store.pwd".equals(key)) {
							val = "****";
						}
				        log.debug(key+"=("+val+")");
					}

					log.debug("***************************************\n");
				}

				sslProtocol = ssl.getProperty("ssl.protocol", DEFAULT_SSL_PROTOCOL);
				keyStore = ssl.getProperty("key.store");
				keyStorePassword = ssl.getProperty("key.store.pwd");
				keyStoreType = ssl.getProperty("key.store.type", DEFAULT_KEY_STORE_TYPE);
				keyManagerType = ssl.getProperty("key.store.manager.type", DEFAULT_KEY_MANAGER_TYPE);

				trustStore = ssl.getProperty("trust.store");
				trustStorePassword = ssl.getProperty("trust.store.pwd");
				trustStoreType = ssl.getProperty("trust.store.type", DEFAULT_KEY_STORE_TYPE);
				// The trust manager algorithm falls back to the same default name as the key
				// manager algorithm.
				trustManagerType = ssl.getProperty("trust.store.manager.type", DEFAULT_KEY_MANAGER_TYPE);

				// Optional comma-separated list of suites, for example "A,B", which becomes two
				// entries. When it is absent, sockets keep the provider's enabled defaults.
				cipherSuitesString = ssl.getProperty("ciphersuites",null);
				if(cipherSuitesString!=null){		
					cipherSuites = DataTranslator.stringSplit(cipherSuitesString, ','); 
				}
			
				bInit=true;
			}

			// This runs on every construction, not only the first, so each new factory instance
			// logs the effective settings.
			if(log.isDebugEnabled()){
				log.debug("********ssl ldap static variables*******");				
				log.debug("sslProtocol=("+sslProtocol+")");
				log.debug("keyStore="+keyStore);
				log.debug("keyStorePassword=("+(keyStorePassword != null ? "****" : null)+")");
				log.debug("keyStoreType=("+keyStoreType+")");
				log.debug("keyManagerType=("+keyManagerType+")");
				log.debug("trustStore=("+trustStore+")");
				log.debug("trustStorePassword=("+(trustStorePassword != null ? "****" : null)+")");
				log.debug("trustStoreType=("+trustStoreType+")");
				log.debug("trustManagerType=("+trustManagerType+")");	

				log.debug("***************************************\n");

				if(cipherSuites!=null && cipherSuites.length>0){
					log.debug("********preferred cipher suites********");
					for (int i = 0 ; i < cipherSuites.length; i++) {
						log.debug(cipherSuites[i]);
					}
					log.debug("***************************************\n");
				}
			}

		} catch (Exception e) {
			if (log != null) {
				log.error(prefix + Util.stackTrace(e));
			} else {
				System.out.println(prefix + Util.stackTrace(e));
			}
		}
	}

	/**
	 * constructor
	 * Reads in the configured key and trust stores, creates the security context,
	 * and sets up the factory.
	 */
	public LDAPSSLSocketFactory () {
		String prefix = "LDAPSSLSocketFactory():  ";
		
		// The lock serializes reading the configuration and building the shared factory, so
		// constructors running at the same time build only one SSLSocketFactory for the JVM.
		synchronized(_lock) {
			init();
			
			// The factory is built only once. If building fails, it stays null and the next
			// constructor tries again.
			if (factory == null) {
				try {
					KeyManager[] keyManagers = null;
					TrustManager[] tm = null;

					// With no key store, no key managers are passed, so no client certificate is
					// offered.
					if (keyStore != null) {
						KeyStore ks = KeyStore.getInstance (keyStoreType);
						ks.load (new FileInputStream (keyStore), 
							keyStorePassword.toCharArray());

						// set up key manager factory
						KeyManagerFactory kmf = KeyManagerFactory.getInstance (keyManagerType);
						kmf.init (ks, keyStorePassword.toCharArray());

						// set up key managers
						keyManagers = kmf.getKeyManagers();
					}

					// With no trust store, null trust managers make the SSLContext use the JSSE
					// default trust material.
					if (trustStore != null) {
						KeyStore ts = KeyStore.getInstance (trustStoreType);
						ts.load (new FileInputStream (trustStore), 
							trustStorePassword.toCharArray());

						// set up trust management factory
						TrustManagerFactory tf = TrustManagerFactory.getInstance (trustManagerType);
						// The trust store password is used only to load the store, not to
						// initialize the trust manager factory.
						tf.init (ts);

						// set up trust managers backed by the trust store
						tm = tf.getTrustManagers();
					}

					// set up the security context
					
					

					SSLContext sslContext = SSLContext.getInstance (sslProtocol);
					// A null SecureRandom lets the context use the platform default source of
					// randomness.
					sslContext.init(keyManagers, tm, null);

					// get a factory 
					factory = sslContext.getSocketFactory();
					
					if(log.isDebugEnabled()){						
						String[] supported_ciphersuites = factory.getSupportedCipherSuites();						
						log.debug("********supported cipher suites*********");
						for (int i = 0 ; i < supported_ciphersuites.length; i++) {
							log.debug(supported_ciphersuites[i]);
						}
						log.debug("****************************************");
					}
				} catch (Exception e) {
					if (log != null) {
						log.error(prefix + Util.stackTrace(e));
					} else {
						System.out.println(prefix + Util.stackTrace(e));
					}
				}
			}
		}
	}

	/**
	 * used by Java to get default factory
	 * @return a new instance of SocketFactory
	 */
	public static SocketFactory getDefault () {
		// JNDI's LDAP provider calls this static method by reflection. Each call returns a new
		// wrapper, but all wrappers share the one static factory and cipher list.
		return new LDAPSSLSocketFactory();
	}


	/**
	 * creates an SSL socket layered over an existing socket
	 * @param s
	 * @param host
	 * @param port
	 * @param autoClose
	 * @return a socket
	 */
	@Override
	public Socket createSocket(
		Socket s, String host, int port, boolean autoClose)
		throws IOException {
		// Every createSocket overload wraps the shared factory and then narrows the socket to the
		// configured suites. Names the provider does not support make setEnabledCipherSuites throw
		// IllegalArgumentException.
		Socket sock = factory.createSocket(s, host, port, autoClose);
		
		if(cipherSuites!=null && cipherSuites.length>0){
			((SSLSocket)sock).setEnabledCipherSuites(cipherSuites);
		}
		
		if(log.isDebugEnabled()){
			String[] enabled_ciphersuites = ((SSLSocket)sock).getEnabledCipherSuites();		
			log.debug("**********enabled cipher suites*********");
			for (int i = 0 ; i < enabled_ciphersuites.length; i++) {
				log.debug(enabled_ciphersuites[i]);
			}
			log.debug("****************************************");
		}	
		
		return sock;
	}

	/**
	 * creates an SSL socket
	 * @param host
	 * @param port
	 * @param localHost
	 * @param localPort
	 * @return a socket
	 */
	@Override
	public Socket createSocket(
		InetAddress host, int port, InetAddress localHost, int localPort)
		throws IOException {
		// Same handling as the layered overload: the configured suites replace the socket's
		// enabled list.
		Socket sock = factory.createSocket(host, port, localHost, localPort);
		
		if(cipherSuites!=null && cipherSuites.length>0){
			((SSLSocket)sock).setEnabledCipherSuites(cipherSuites);
		}
		
		if(log.isDebugEnabled()){
			String[] enabled_ciphersuites = ((SSLSocket)sock).getEnabledCipherSuites();		
			log.debug("**********enabled cipher suites*********");
			for (int i = 0 ; i < enabled_ciphersuites.length; i++) {
				log.debug(enabled_ciphersuites[i]);
			}
			log.debug("****************************************");
		}
		
		return sock;
	}

	/**
	 * creates an SSL socket
	 * @param host
	 * @param port
	 * @return a socket
	 */
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		// Same handling as the layered overload: the configured suites replace the socket's
		// enabled list.
		Socket sock = factory.createSocket(host, port);
		if(cipherSuites!=null && cipherSuites.length>0){
			((SSLSocket)sock).setEnabledCipherSuites(cipherSuites);
		}
		
		if(log.isDebugEnabled()){
			String[] enabled_ciphersuites = ((SSLSocket)sock).getEnabledCipherSuites();		
			log.debug("**********enabled cipher suites*********");
			for (int i = 0 ; i < enabled_ciphersuites.length; i++) {
				log.debug(enabled_ciphersuites[i]);
			}
			log.debug("****************************************");
		}
		
		return sock;
	}

	/**
	 * creates an SSL socket
	 * @param host
	 * @param port
	 * @param localHost
	 * @param localPort
	 * @return a socket
	 */
	@Override
	public Socket createSocket(
		String host, int port, InetAddress localHost, int localPort)
		throws IOException {
		// Same handling as the layered overload: the configured suites replace the socket's
		// enabled list.
		Socket sock = factory.createSocket(host, port, localHost, localPort);
		if(cipherSuites!=null && cipherSuites.length>0){
			((SSLSocket)sock).setEnabledCipherSuites(cipherSuites);
		}
		
		if(log.isDebugEnabled()){
			String[] enabled_ciphersuites = ((SSLSocket)sock).getEnabledCipherSuites();		
			log.debug("**********enabled cipher suites*********");
			for (int i = 0 ; i < enabled_ciphersuites.length; i++) {
				log.debug(enabled_ciphersuites[i]);
			}
			log.debug("****************************************");
		}
		
		return sock;
	}

	/**
	 * creates an SSL socket
	 * @param host
	 * @param port
	 * @return a socket
	 */
	@Override
	public Socket createSocket(String host, int port) throws IOException {
		// Same handling as the layered overload: the configured suites replace the socket's
		// enabled list.
		Socket sock = factory.createSocket(host, port);
		if(cipherSuites!=null && cipherSuites.length>0){
			((SSLSocket)sock).setEnabledCipherSuites(cipherSuites);
		}
		
		if(log.isDebugEnabled()){
			String[] enabled_ciphersuites = ((SSLSocket)sock).getEnabledCipherSuites();		
			log.debug("**********enabled cipher suites*********");
			for (int i = 0 ; i < enabled_ciphersuites.length; i++) {
				log.debug(enabled_ciphersuites[i]);
			}
			log.debug("****************************************");
		}
		
		return sock;
	}

	/**
	 * returns the default cipher suites that this factory supplies when
	 * connections are formed
	 *
	 * @return array of cipher suite names
	 */
	@Override
	public String[] getDefaultCipherSuites() {
		// This reports the underlying factory's defaults, not the configured cipher list applied
		// to each socket.
		return factory.getDefaultCipherSuites();
	}

	/**
	 * returns the list of cipher suites that this factory is capable of
	 * supplying when connections are formed
	 *
	 * @return array of cipher suite names
	 */
	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}
}
