/*
 * Builds one shared SSL socket factory for MQ connections and passes every socket and cipher-suite
 * call on to it. Its settings come from a Properties object kept in global storage under
 * MQ_SSL_PROPERTIES, so that entry must be stored before the first instance is made. The first
 * constructor, holding a static lock, copies those settings into static fields once. It then loads
 * the key store and trust store when their paths are set and builds an SSLContext. Later instances
 * reuse the same static factory.
 */
package com.zendator.messaging.mqseries;

import com.zendator.util.GlobalVarStorage;
import com.zendator.util.Util;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

/**
 * This is custom MQ Series SSL Socket Factory.
 *	SUN SSL password must be the same since the pwd has 
 *  an issue passing null password character.
 */
class DSIMQSSLSocketFactory extends SSLSocketFactory
{
    /**
     * Shared by all instances: the first constructor run that succeeds builds it, and every socket
     * method reads it.
     */
    private static SSLSocketFactory factory = null;
	/**
	 * Set only after the settings have been copied, so later calls keep the first values even if
	 * the stored properties change.
	 */
	private static boolean bInit = false;
	private static String sslProtocol;
	private static String keyStoreType;
	private static String keyManagerType;
	private static String keyStore;
	private static String keyStorePassword;
	private static String trustStoreType;
	private static String trustManagerType;
	private static String trustStore;
	private static String trustStorePassword = null;
	/**
	 * Must equal the key under which the queue factory stores the SSL Properties, whose own keys
	 * are ssl.protocol, key.store, key.store.pwd and the rest.
	 */
	static final String MQ_SSL_PROPERTIES = "MQ.SSL.PROPERTIES";
	static final String DEFAULT_SSL_PROTOCOL = "TLS";
	static final String DEFAULT_KEY_STORE_TYPE = "JKS";
	static final String DEFAULT_KEY_MANAGER_TYPE = "SunX509";
	/**
	 * Guards init and the building of factory, so two threads constructing at once cannot both
	 * build it.
	 */
	protected static final Object _lock = new Object();
	private static Logger log = Logger
			.getLogger(DSIMQMessageQueueFactory.MQSERIES_DEBUG);

	private void init()
	{
		String methodName = "init():  ";
		try
		{
			if (!bInit)
			{
				// The settings come from global storage rather than from constructor arguments,
				// because instances are created through a no-argument constructor.
				Properties sslProperties = (Properties) GlobalVarStorage
					.getStorage().getGlobalVarFor(MQ_SSL_PROPERTIES); // defer to
																	  // caller
				// log the values for test runs...
				if (log.isDebugEnabled())
				{
					log.debug("************ssl mq properties**********");
					TreeSet ts = new TreeSet(sslProperties.keySet());
					Iterator itr = Collections.synchronizedSortedSet(ts)
											  .iterator();
					while (itr.hasNext())
					{
						String key = (String) itr.next();
						// passwords are not written to the log
						String temp = key.endsWith(".pwd") ? "****" : sslProperties.getProperty(key);

						log.debug(key+"=("+temp+")");
					}
					log.debug("***************************************\n");
				}

				// Missing values fall back to defaults: protocol TLS, store type JKS and manager
				// type SunX509. Store paths and passwords stay null when they are absent.
				sslProtocol = sslProperties.getProperty("ssl.protocol",DEFAULT_SSL_PROTOCOL); 
				keyStore = sslProperties.getProperty("key.store");
				keyStorePassword = sslProperties.getProperty("key.store.pwd");
				keyStoreType = sslProperties.getProperty("key.store.type",DEFAULT_KEY_STORE_TYPE); 
				keyManagerType = sslProperties
									.getProperty("key.store.manager.type",DEFAULT_KEY_MANAGER_TYPE); 
				trustStore = sslProperties.getProperty("trust.store");
				trustStorePassword = sslProperties.getProperty("trust.store.pwd");
				trustStoreType = sslProperties.getProperty("trust.store.type",DEFAULT_KEY_STORE_TYPE);									  
				trustManagerType = sslProperties
									.getProperty("trust.store.manager.type",DEFAULT_KEY_MANAGER_TYPE); 
				
				// Reached only when every read above succeeded, so if an exception comes earlier,
				// the next call reads the settings again.
				bInit = true;
			}

			// log the values for test runs...
			if (log.isDebugEnabled())
			{
				log.debug("********ssl mq static variables*******");
				log.debug("sslProtocol=(" + sslProtocol + ")");
				log.debug("keyStore=" + keyStore);
				log.debug("keyStorePassword=(" + (keyStorePassword == null ? null : "****") + ")");
				log.debug("keyStoreType=(" + keyStoreType + ")");
				log.debug("keyManagerType=(" + keyManagerType + ")");
				log.debug("trustStore=(" + trustStore + ")");
				log.debug("trustStorePassword=(" + (trustStorePassword == null ? null : "****") + ")");
				log.debug("trustStoreType=(" + trustStoreType + ")");
				log.debug("trustManagerType=(" + trustManagerType + ")");
				log.debug("***************************************");
			}
		}
		catch (Exception e)
		{
			log.error(methodName + Util.stackTrace(e)); // debug
																		  // info
		}
	}

	/**
	 * Must stay public with no arguments, because the queue factory creates this class by
	 * reflection and getDefault calls it directly.
	 */
	public DSIMQSSLSocketFactory() 
	{
		String methodName = "DSIMQSSLSocketFactory():  ";
		synchronized(_lock)
		{
			init();
			if (factory == null)
			{
				KeyManagerFactory factKey = null;
				TrustManagerFactory factTrust = null;
				KeyStore ksKeys = null;
				KeyStore ksTrust = null;
				KeyManager[] keyManagers = null;
				TrustManager[] trustManagers = null;
				
				try
				{
					// A store is loaded only when its path is set. The same password opens the key
					// store and unlocks its keys, as the class comment requires.
					if (keyStore != null)
					{
						ksKeys = KeyStore.getInstance(keyStoreType);
						ksKeys.load(new FileInputStream(keyStore),
									keyStorePassword.toCharArray());
						factKey = KeyManagerFactory.getInstance(keyManagerType);
						factKey.init(ksKeys, keyStorePassword.toCharArray());
						keyManagers = factKey.getKeyManagers();
					}
					if (trustStore != null)
					{
						ksTrust = KeyStore.getInstance(trustStoreType);
						ksTrust.load(new FileInputStream(trustStore),
									trustStorePassword.toCharArray());
						factTrust = TrustManagerFactory
										.getInstance(trustManagerType);

						// possible overloaded method but only one supported
						factTrust.init(ksTrust);
						trustManagers = factTrust.getTrustManagers();
					}
					// Under JSSE, passing null key or trust managers to SSLContext.init means the
					// installed defaults are used, and a null random source means the default
					// SecureRandom.
					SSLContext context = SSLContext.getInstance(sslProtocol);

					context.init(keyManagers, trustManagers, null);
					factory = context.getSocketFactory();
				}
				catch (Exception e)
				{
					// The failure is only logged. factory stays null, so the next constructor call
					// tries to build it again.
					log.error(methodName + Util.stackTrace(e));
				}
			}
		}
	}

    /**
     * Each call returns a new instance, but all of them share the static factory, so the stores
     * are read only on the first successful build.
     */
    public static SocketFactory getDefault()
    {
        return new DSIMQSSLSocketFactory();
    }

    public Socket createSocket(Socket s,
                                        String host,
                                        int port,
                                        boolean autoClose)
        throws IOException
    {
        // Each createSocket overload forwards its arguments unchanged to the shared factory built
        // by the constructor.
        return factory.createSocket(s, host, port, autoClose);
    }

    public Socket createSocket(InetAddress address,
                                        int port,
                                        InetAddress localAddress,
                                        int localPort)
        throws IOException
    {
        return factory.createSocket(address, port, localAddress, localPort);
    }

    public Socket createSocket(InetAddress address,
                                        int port)
        throws IOException
    {
        return factory.createSocket(address, port);
    }

    public Socket createSocket(String host,
                                        int port,
                                        InetAddress localHost,
                                        int localPort )
        throws IOException
    {
        return factory.createSocket(host, port, localHost, localPort);
    }

    public Socket createSocket(String host, int port)
        throws IOException
    {
        return factory.createSocket(host, port);
    }

    /**
     * These suites come from the SSLContext built here, not from the CipherSpec name mapping in
     * the queue factory.
     */
    public String[] getDefaultCipherSuites()
    {
        return factory.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites()
    {
        return factory.getSupportedCipherSuites();
    }
}
