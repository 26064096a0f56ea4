/*
 * Splits one flat configuration into two JavaMail property sets, one for reading mail through a
 * store protocol (POP3 unless configured) and one for sending through a transport protocol (SMTP
 * unless configured), and caches a Session for each. setProperties must run before
 * createMessageQueue, getTransport, getInbox or maintain, because they all read the property sets
 * and cached sessions it builds; close clears that state again. Each queue it creates gets this
 * factory plus the property set of its side. maintain opens its own input-side store, flags
 * messages older than an expiry as deleted and retries while the server reports the mailbox
 * locked. Configuration and maintenance both lock the class object, so across all instances only
 * one of them runs at a time.
 */
package com.zendator.messaging.mail;

import com.zendator.messaging.DSIAbstractMessageQueueFactory;
import com.zendator.messaging.DSIMessageQueue;
import com.zendator.messaging.DSIMessageQueueFactory;
import com.zendator.messaging.DSIMsgException;
import com.zendator.util.DataTranslator;
import com.zendator.util.GlobalVarStorage;
import com.zendator.util.Util;

import java.util.Collections;
import java.util.Date;
import java.util.Properties;
import java.util.TreeSet;

import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.search.StringTerm;

import org.apache.log4j.Logger;

public class DSIMailMessageQueueFactory extends DSIAbstractMessageQueueFactory implements DSIMessageQueueFactory {
	// milliseconds to classify mails as expired -- 30 minutes will be 1/2 hour
	public static long QUEUE_MAINTENANCE_EXPIRATION_MILLIS = 30 * 60 * 1000L;
	// set sleep interval for a LOCKED queue.  time is in milliseconds
	private static final int QUEUE_MAINTENANCE_SLEEP_MS = 10;
	
	/**
	 * Private clone of the configuration passed to setProperties; maintenance later reads the
	 * queue name and expiration from it.
	 */
	private Properties props = null;
	/**
	 * JavaMail property sets derived in setProps; each feeds a Session and goes to the queues of
	 * its side.
	 */
	private Properties input_props = null;
	private Properties output_props = null;
	/**
	 * Written by getQueueMaintenanceStore on every maintenance attempt and read right after to
	 * build the ExpirationTerm, under the class lock held by maintainQueue.
	 */
	private long expiry = 0;
	protected final Object propsLock = new Object();
	
	/**
	 * Cached by setProps; getSession returns these while they are non-null instead of building a
	 * new Session.
	 */
	private Session input_session = null;
	private Session output_session = null;	
	private boolean bDebug = false;
	private boolean bUseSSLForInput = false;
	private boolean bUseSSLForOutput = false;
	private boolean bUseAuthenticationForInput = false;
	private boolean bUseAuthenticationForOutput = false;
	private String input_protocol = null;
	private String output_protocol = null;
	
	/**
	 * When the configured SSL socket factory class matches one of these names, setProps also
	 * stores the keystore and truststore settings in GlobalVarStorage under the matching
	 * MAIL_*_SSL_PROPERTIES key.
	 */
	private static final String DEFAULT_INPUT_SSL_SOCKET_FACTORY = "com.zendator.messaging.mail.ssl.input.DSIMailSSLSocketFactory";
	private static final String DEFAULT_OUTPUT_SSL_SOCKET_FACTORY = "com.zendator.messaging.mail.ssl.output.DSIMailSSLSocketFactory";
	private static final String DEFAULT_SSL_SOCKET_FACTORY = "javax.net.ssl.SSLSocketFactory";
	/**
	 * Written to mail.<protocol>.socketFactory.fallback, so by default JavaMail does not fall back
	 * to a plain socket when the SSL factory fails.
	 */
	private static final String DEFAULT_SSL_SOCKET_FACTORY_FALLBACK = "false";	
	
	private static final String DEFAULT_INPUT_PROTOCOL = "pop3";
	private static final String DEFAULT_OUTPUT_PROTOCOL = "smtp";
	private static final String DEFAULT_POP3_SSL_PORT = "995";
	private static final String DEFAULT_POP3_PORT = "110";
	private static final String DEFAULT_IMAP_SSL_PORT = "993";
	private static final String DEFAULT_IMAP_PORT = "143";
	private static final String DEFAULT_SMTP_PORT = "25";
	private static final String DEFAULT_SMTP_SSL_PORT = "465";	
	/**
	 * Folder name opened by getInbox; maintainQueue passes the same literal directly.
	 */
	private static final String INBOX = "INBOX";
	private static final String MAIL_INPUT_SSL_PROPERTIES = "MAIL.INPUT.SSL.PROPERTIES";
	private static final String MAIL_OUTPUT_SSL_PROPERTIES = "MAIL.OUTPUT.SSL.PROPERTIES";	

	/**
	 * Keys copied unchanged from the raw configuration into both input_props and output_props when
	 * present; getMailEncryptionPropertyNames exposes the list.
	 */
	private static final String[] mailEncryptionPropertyNames = new String[]{	
		"mail.encryption.class",
		"mail.encryption",
		"mail.subject.encryption",
		"mail.body.encryption",
		"mail.attachments.encryption"
	};	
	
	public static String MAIL_DEBUG = "mail.debug";
	/**
	 * Logger category is the string "mail.debug", so every debug and error line of this class goes
	 * there.
	 */
	private static Logger log = Logger.getLogger(MAIL_DEBUG);
	
	/**
	 * Delegates to setProps; a null argument fails with NullPointerException at the clone.
	 */
	public void setProperties(Properties props) throws DSIMsgException {
		setProps(props);
	}

	/**
	 * Rebuilds all derived state in one pass: raw copy, input side, output side, then fresh
	 * sessions, in that order because the sessions are built from the property sets just written.
	 */
	private void setProps(Properties props) {
		// Class-wide lock, also taken by maintainQueue, so reconfiguring one instance never
		// overlaps maintenance of any instance.
		synchronized (DSIMailMessageQueueFactory.class) {
			// Cloned so later changes to the caller's object do not alter the stored
			// configuration.
			this.props = (Properties) props.clone();
			this.bDebug = DataTranslator.getBooleanForIniString(this.props.getProperty("mail.debug"), false);
		
			if(this.bDebug) {
				// A JVM-wide system property: it affects every SSL connection in the process, and
				// this class never clears it when debug is later turned off.
				System.setProperty("javax.net.debug", "ssl,record,plaintext,handshake,verbose,keymanager,trustmanager");
			}
			
			// Passwords are not written to the log.
			if(log.isDebugEnabled()) {
				log.debug("*****raw mail properties*****");
				// Sorted copy of the keys, so the log lists them alphabetically; only mail.* keys
				// and marshaller.class are printed.
				for (String key : Collections.synchronizedSortedSet(new TreeSet<String>(this.props.stringPropertyNames()))) {
					if(key.startsWith("mail.") || key.equals("marshaller.class")) {
						String value = this.props.getProperty(key);						
						// Values of keys ending in "password" or ".pwd" print as ****, e.g.
						// mail.input.ssl.keystore.pwd=<****>.
						log.debug(key + "=<" + (key.endsWith("password") || key.endsWith(".pwd") ? "****" : value) + ">");
					}
				}
				log.debug("*****************************\n");				
			}
			
			this.input_protocol = this.props.getProperty("mail.input.protocol");

			if (this.input_protocol == null) {
				this.input_protocol = DEFAULT_INPUT_PROTOCOL;
			} 

			this.bUseSSLForInput = DataTranslator.getBooleanForIniString(this.props.getProperty("mail.input.use.ssl"), false);
			this.bUseAuthenticationForInput = DataTranslator.getBooleanForIniString(this.props.getProperty("mail.input.use.authentication"), false);

			// Configure the input portions of the session information.
			input_props = new Properties();
			String mail_input_check_interval = props.getProperty("mail.input.check.interval");
			if(mail_input_check_interval != null) {
				input_props.put("mail.input.check.interval", mail_input_check_interval);
			}			
			String mail_input_retry_interval = props.getProperty("mail.input.retry.interval");
			if(mail_input_retry_interval != null) {
				input_props.put("mail.input.retry.interval", mail_input_retry_interval);
			}					
						
			// mail.input.server becomes mail.host, falling back to localhost.
			input_props.put("mail.host", this.props.getProperty("mail.input.server", "localhost"));
			
			// Port derivation when mail.input.port is absent, e.g. pop3 with SSL gives 995 and
			// imap without SSL gives 143; the protocol name is compared ignoring case.
			String mail_input_port = this.props.getProperty("mail.input.port");
			if(mail_input_port == null) {
				if(input_protocol.equalsIgnoreCase("pop3")) {
					mail_input_port = (this.bUseSSLForInput ? DEFAULT_POP3_SSL_PORT : DEFAULT_POP3_PORT);
				}
				else if(input_protocol.equalsIgnoreCase("imap")) {
					mail_input_port = (this.bUseSSLForInput ? DEFAULT_IMAP_SSL_PORT : DEFAULT_IMAP_PORT);
				}
			}
			// Properties is a Hashtable and rejects null values, so this put, and the user,
			// password and queue puts below, require a value: any protocol other than pop3 or imap
			// needs mail.input.port set.
			input_props.put("mail.port", mail_input_port);
			input_props.put("mail.user", this.props.getProperty("mail.input.user"));
			input_props.put("mail.password", this.props.getProperty("mail.input.password"));
			input_props.put("mail.store.protocol", this.input_protocol);

			// Configure the queue folder names we need for this receiver.
			input_props.put("mail.input.queue", this.props.getProperty("mail.input.queue"));
			input_props.put("mail.output.queue", this.props.getProperty("mail.output.queue"));

			// SSL keys are built from the protocol name as configured, e.g. pop3 gives
			// mail.pop3.socketFactory.class, mail.pop3.port and mail.pop3.socketFactory.port, the
			// last two set to the resolved port.
			if (this.bUseSSLForInput) {
				String mail_input_ssl_socketFactory_class = this.props.getProperty("mail.input.ssl.socketFactory.class");
				
				if (mail_input_ssl_socketFactory_class == null) {
					mail_input_ssl_socketFactory_class = DEFAULT_SSL_SOCKET_FACTORY;
				} 

				this.input_props.put("mail." + this.input_protocol + ".socketFactory.class", mail_input_ssl_socketFactory_class);
				
				// Only for the input default factory name, and only while no global entry exists,
				// so the first configuration wins: later calls with other mail.input.ssl.* values
				// leave the stored set unchanged.
				if(mail_input_ssl_socketFactory_class.equalsIgnoreCase(DEFAULT_INPUT_SSL_SOCKET_FACTORY)) {
					if(GlobalVarStorage.getStorage().getGlobalVarFor(MAIL_INPUT_SSL_PROPERTIES) == null) {
						// Maps each mail.input.ssl.* key to a shorter name, e.g.
						// mail.input.ssl.keystore.pwd to key.store.pwd; keys that are absent are
						// left out.
						Properties input_ssl_props = new Properties();
						String input_ssl_protocol = props.getProperty("mail.input.ssl.protocol");						
						if(input_ssl_protocol != null) {
							input_ssl_props.put("ssl.protocol", input_ssl_protocol);
						}
						
						String input_ssl_keystore = props.getProperty("mail.input.ssl.keystore");
						if(input_ssl_keystore != null) {
							input_ssl_props.put("key.store", input_ssl_keystore);
						}
						
						String input_ssl_keystore_type = props.getProperty("mail.input.ssl.keystore.type");
						if(input_ssl_keystore_type != null) {
							input_ssl_props.put("key.store.type", input_ssl_keystore_type);
						}				
	
						String input_ssl_keystore_manager_type = props.getProperty("mail.input.ssl.keystore.manager.type");
						if(input_ssl_keystore_manager_type != null) {
							input_ssl_props.put("key.store.manager.type", input_ssl_keystore_manager_type);
						}						
						
						String input_ssl_keystore_pwd = props.getProperty("mail.input.ssl.keystore.pwd");
						if(input_ssl_keystore_pwd != null) {
							input_ssl_props.put("key.store.pwd", input_ssl_keystore_pwd);
						}	
						
						String input_ssl_truststore = props.getProperty("mail.input.ssl.truststore");
						if(input_ssl_truststore != null) {
							input_ssl_props.put("trust.store", input_ssl_truststore);
						}	
						
						String input_ssl_truststore_type = props.getProperty("mail.input.ssl.truststore.type");
						if(input_ssl_truststore_type != null) {
							input_ssl_props.put("trust.store.type", input_ssl_truststore_type);
						}						
	
						String input_ssl_truststore_manager_type = props.getProperty("mail.input.ssl.truststore.manager.type");
						if(input_ssl_truststore_manager_type != null) {
							input_ssl_props.put("trust.store.manager.type", input_ssl_truststore_manager_type);
						}
						
						String input_ssl_truststore_pwd = props.getProperty("mail.input.ssl.truststore.pwd");
						if(input_ssl_truststore_pwd != null) {
							input_ssl_props.put("trust.store.pwd", input_ssl_truststore_pwd);
						}
						
						String input_ssl_ciphersuites = props.getProperty("mail.input.ssl.ciphersuites");
						if(input_ssl_ciphersuites != null) {
							input_ssl_props.put("ciphersuites", input_ssl_ciphersuites);
						}						
						
						GlobalVarStorage.getStorage().createGlobalVarFor(MAIL_INPUT_SSL_PROPERTIES, input_ssl_props);
					}
				}
				
				// Unlike the keys above, the fallback setting is written whichever socket factory
				// class is configured.
				String mail_input_ssl_socketFactory_fallback = props.getProperty("mail.input.ssl.socketFactory.fallback");
				
				if(mail_input_ssl_socketFactory_fallback == null) {
					mail_input_ssl_socketFactory_fallback = DEFAULT_SSL_SOCKET_FACTORY_FALLBACK;
				}
				
				this.input_props.put("mail." + this.input_protocol + ".socketFactory.fallback", mail_input_ssl_socketFactory_fallback);
				this.input_props.put("mail." + this.input_protocol + ".port", mail_input_port);
				this.input_props.put("mail." + this.input_protocol + ".socketFactory.port", mail_input_port);
			}
			
			// Turns on JavaMail authentication for the store protocol; getSession then attaches an
			// Authenticator built from mail.user and mail.password.
			if (this.bUseAuthenticationForInput) {
				this.input_props.put("mail." + this.input_protocol + ".auth", "true");
			}
			
			// Same copy as the output side performs, so both sides carry identical encryption
			// settings.
			for (int i = 0; i < mailEncryptionPropertyNames.length; i++)
			{
				String mailEncryptionValue = props.getProperty(mailEncryptionPropertyNames[i]);
				if (mailEncryptionValue != null) {
					this.input_props.put(mailEncryptionPropertyNames[i], mailEncryptionValue);
				}
			}

			if (this.bDebug) {
				this.input_props.put("mail.debug", "true");
			}
			
			if(log.isDebugEnabled()) {
				log.debug("*****mail input properties*****");
				for (String key : Collections.synchronizedSortedSet(new TreeSet<String>(input_props.stringPropertyNames()))) {
					String value = this.input_props.getProperty(key);
					log.debug(key + "=<" + (key.endsWith("password") || key.endsWith(".pwd") ? "****" : value) + ">");
				}
				log.debug("*******************************\n");
			}
						
			// The output side mirrors the input side, with smtp as the default protocol.
			output_protocol = this.props.getProperty("mail.output.protocol");
			if (output_protocol == null) {
				output_protocol = DEFAULT_OUTPUT_PROTOCOL;
			}
			
			bUseSSLForOutput = DataTranslator.getBooleanForIniString(this.props.getProperty("mail.output.use.ssl"), false);			
			bUseAuthenticationForOutput = DataTranslator.getBooleanForIniString(this.props.getProperty("mail.output.use.authentication"), false);			
			// Configure the output portions of the session information.
			output_props = new Properties();
			output_props.put("mail.host", this.props.getProperty("mail.output.server", "localhost"));
			String mail_output_port = this.props.getProperty("mail.output.port");
			// Only smtp gets a default port, 465 with SSL and 25 without; any other protocol
			// without mail.output.port gets no mail.port key at all, which the null check below
			// allows.
			if(mail_output_port == null) {
				if(output_protocol.equalsIgnoreCase("smtp")) {
					mail_output_port = (bUseSSLForOutput ? DEFAULT_SMTP_SSL_PORT : DEFAULT_SMTP_PORT);
				}
			}
			if(mail_output_port != null) {
				output_props.put("mail.port", mail_output_port);
			}
			// Unlike mail.port, these puts have no null check, so mail.output.user and
			// mail.output.password must be configured.
			output_props.put("mail.user", this.props.getProperty("mail.output.user"));
			output_props.put("mail.password", this.props.getProperty("mail.output.password"));
			output_props.put("mail.transport.protocol", output_protocol);
						
			// Configure the queue folder names we need for this receiver.
			output_props.put("mail.input.queue", this.props.getProperty("mail.input.queue"));
			output_props.put("mail.output.queue", this.props.getProperty("mail.output.queue"));
			
			if (this.bUseSSLForOutput) {
				String mail_output_ssl_socketFactory_class = this.props.getProperty("mail.output.ssl.socketFactory.class");
				
				if (mail_output_ssl_socketFactory_class == null) {
					mail_output_ssl_socketFactory_class = DEFAULT_SSL_SOCKET_FACTORY;
				} 

				this.output_props.put("mail." + this.output_protocol + ".socketFactory.class", mail_output_ssl_socketFactory_class);

				// Same first-configuration-wins rule as the input side, keyed by
				// MAIL_OUTPUT_SSL_PROPERTIES.
				if(mail_output_ssl_socketFactory_class.equalsIgnoreCase(DEFAULT_OUTPUT_SSL_SOCKET_FACTORY)) {
					if(GlobalVarStorage.getStorage().getGlobalVarFor(MAIL_OUTPUT_SSL_PROPERTIES) == null) {
						Properties output_ssl_props = new Properties();
						String output_ssl_protocol = props.getProperty("mail.output.ssl.protocol");						
						if(output_ssl_protocol != null) {
							output_ssl_props.put("ssl.protocol", output_ssl_protocol);
						}
						
						String output_ssl_keystore = props.getProperty("mail.output.ssl.keystore");
						if(output_ssl_keystore != null) {
							output_ssl_props.put("key.store", output_ssl_keystore);
						}
						
						String output_ssl_keystore_type = props.getProperty("mail.output.ssl.keystore.type");
						if(output_ssl_keystore_type != null) {
							output_ssl_props.put("key.store.type", output_ssl_keystore_type);
						}				
	
						String output_ssl_keystore_manager_type = props.getProperty("mail.output.ssl.keystore.manager.type");
						if(output_ssl_keystore_manager_type != null) {
							output_ssl_props.put("key.store.manager.type", output_ssl_keystore_manager_type);
						}						
						
						String output_ssl_keystore_pwd = props.getProperty("mail.output.ssl.keystore.pwd");
						if(output_ssl_keystore_pwd != null) {
							output_ssl_props.put("key.store.pwd", output_ssl_keystore_pwd);
						}	
						
						String output_ssl_truststore = props.getProperty("mail.output.ssl.truststore");
						if(output_ssl_truststore != null) {
							output_ssl_props.put("trust.store", output_ssl_truststore);
						}	
						
						String output_ssl_truststore_type = props.getProperty("mail.output.ssl.truststore.type");
						if(output_ssl_truststore_type != null) {
							output_ssl_props.put("trust.store.type", output_ssl_truststore_type);
						}						
	
						String output_ssl_truststore_manager_type = props.getProperty("mail.output.ssl.truststore.manager.type");
						if(output_ssl_truststore_manager_type != null) {
							output_ssl_props.put("trust.store.manager.type", output_ssl_truststore_manager_type);
						}
						
						String output_ssl_truststore_pwd = props.getProperty("mail.output.ssl.truststore.pwd");
						if(output_ssl_truststore_pwd != null) {
							output_ssl_props.put("trust.store.pwd", output_ssl_truststore_pwd);
						}
						
						String output_ssl_ciphersuites = props.getProperty("mail.output.ssl.ciphersuites");
						if(output_ssl_ciphersuites != null) {
							output_ssl_props.put("ciphersuites", output_ssl_ciphersuites);
						}						
						
						GlobalVarStorage.getStorage().createGlobalVarFor(MAIL_OUTPUT_SSL_PROPERTIES, output_ssl_props);
					}
				}
				
				String mail_output_ssl_socketFactory_fallback = props.getProperty("mail.output.ssl.socketFactory.fallback");
				
				if(mail_output_ssl_socketFactory_fallback == null) {
					mail_output_ssl_socketFactory_fallback = DEFAULT_SSL_SOCKET_FACTORY_FALLBACK;
				}
				
				this.output_props.put("mail." + this.output_protocol + ".socketFactory.fallback", mail_output_ssl_socketFactory_fallback);
				
				// Unlike the input side, no mail.<protocol>.port is set here, only
				// socketFactory.port, and only when a port is known.
				if(mail_output_port != null) {
					this.output_props.put("mail." + this.output_protocol + ".socketFactory.port", mail_output_port);
				}
			}			
						
			if (bUseAuthenticationForOutput) {
				this.output_props.put("mail." + this.output_protocol + ".auth", "true");
			}
			
			for (int i = 0; i < mailEncryptionPropertyNames.length; i++)
			{
				String mailEncryptionProperty = this.props.getProperty(mailEncryptionPropertyNames[i]);
				if (mailEncryptionProperty != null)
				{
					this.output_props.put(mailEncryptionPropertyNames[i], mailEncryptionProperty);
				}
			}

			if (this.bDebug) {
				// String.valueOf(true) gives "true", the same value the input side writes.
				this.output_props.put("mail.debug", String.valueOf(bDebug));	
			}
					
			if(log.isDebugEnabled()) {
				log.debug("*****mail output properties*****");
				for (String key : Collections.synchronizedSortedSet(new TreeSet<String>(output_props.stringPropertyNames())))
				{
					String value = output_props.getProperty(key);
					log.debug(key + "=<" + (key.endsWith("password") || key.endsWith(".pwd") ? "****" : value) + ">");
				}
				log.debug("********************************\n");
			}
						
			// 1 = input queue, 2 = output queue; sessions of earlier settings are not reused.
			input_session = null;
			output_session = null;
			// getSession sees the nulled fields and builds new sessions from the property sets
			// just written; these become the cached ones.
			input_session = getSession(INPUTQUEUE);
			output_session = getSession(OUTPUTQUEUE);
		}
	}

	/**
	 * Any queue type other than INPUTQUEUE gets the output property set; the property object
	 * itself is handed over, not a copy.
	 */
	public DSIMessageQueue createMessageQueue(int queueType) throws DSIMsgException {
		return queueType == INPUTQUEUE ? 
				new DSIMailMessageQueue(this, queueType, input_props) :
					new DSIMailMessageQueue(this, queueType, output_props);				   
	}

	/**
	 * Clears sessions and configuration but neither the GlobalVarStorage SSL entries nor the debug
	 * system property; setProperties must run again before queues, transport or inbox are
	 * requested.
	 */
	public void close() {
		this.input_session = null;
		this.output_session = null;
		
		this.props = null;
		this.input_props = null;
		this.output_props = null;
	}

	/**
	 * Returns the cached session of the given side if set; otherwise builds a new one without
	 * caching it, since only setProps assigns the fields. Any other type returns null.
	 */
	private Session getSession(int sessionType) {
		Session session = null;
		
		switch (sessionType) {
		case INPUTQUEUE:
			if(input_session == null) {
				if (bUseAuthenticationForInput) {
					// The Authenticator reads mail.user and mail.password from input_props when
					// JavaMail asks, and returns null, supplying no credentials, if either is
					// missing.
					session = Session.getInstance(input_props,
							new Authenticator() {
								protected PasswordAuthentication getPasswordAuthentication() {
									String u = input_props.getProperty("mail.user");
									String p = input_props.getProperty("mail.password");
									
									return (u != null && p != null ? new PasswordAuthentication(u, p) : null);
								}
							});
				} else {
					session = Session.getInstance(input_props);
				}
			}
			else {
				session = input_session;
			}
			break;
		case OUTPUTQUEUE:
			if(output_session == null) {
				if (bUseAuthenticationForOutput) {
					session = Session.getInstance(output_props,
							new Authenticator() {
								// Same as the input Authenticator, but a missing user or password
								// is also logged as an error.
								protected PasswordAuthentication getPasswordAuthentication() {
									String u = output_props.getProperty("mail.user");
									String p = output_props.getProperty("mail.password");
									
									if (u != null && p != null) {
										return new PasswordAuthentication(u, p);
									} else {
										logError(log, "******Password authentication not set!  BAD AUTHENTICATOR!!!!");
										return null;
									}
								}
							});
				} else {
					session = Session.getInstance(output_props);
				}
			}
			else {
				session = output_session;
			}
			break;	
		}
		return session;
	}

	/**
	 * Returns a connected Transport from the output session, or null after logging any failure, so
	 * callers must check for null; closing it is left to the caller.
	 */
	public Transport getTransport() {
		String fname = "getTransport():  ";
		Transport transport = null;
			
		try {						
			Session sess = getSession(OUTPUTQUEUE);			 
			transport = sess.getTransport();
			 
			if(!transport.isConnected()) {
				// A missing mail.port becomes -1, which JavaMail treats as the protocol's default
				// port.
				transport.connect(output_props.getProperty("mail.host"), DataTranslator.getIntForIniString(output_props.getProperty("mail.port"), -1), output_props.getProperty("mail.user"), output_props.getProperty("mail.password"));
			}			
		} catch (Exception e) {
			logError(log, fname + Util.stackTrace(e));
			return null;
		}
		
		return transport;		
	}
	
	/**
	 * mode is a Folder open mode such as READ_ONLY or READ_WRITE; on success the folder's store
	 * stays connected, and closing both is left to the caller.
	 */
	public Folder getInbox(int mode) throws Exception {
		String fname = "getInbox():  ";
		Folder fldr = null;

		Store store = getStore();
		fldr = store.getFolder(INBOX);
		try {
			fldr.open(mode);
		} catch (Exception e) {
			// The caller gets no folder, so the store it would close is closed here.
			store.close();
			throw e;
		}
		
		return fldr;
	}
	
	/**
	 * Connects the input session's store if needed; an AuthenticationFailedException whose message
	 * contains "locked" in any case is rethrown as MessagingException("LOCKED"), the marker
	 * maintainQueue compares against.
	 */
	private Store getStore() throws Exception {
		Store store = null;
		String fname = "getStore():  ";

		try {			
			Session sess = getSession(INPUTQUEUE);	
			store = sess.getStore();
			
			if (!store.isConnected()) {
				store.connect(input_props.getProperty("mail.host"), DataTranslator.getIntForIniString(input_props.getProperty("mail.port"), -1), input_props.getProperty("mail.user"), input_props.getProperty("mail.password"));
			}
		} 
		catch (AuthenticationFailedException afe) {
			if(afe.getMessage().toLowerCase().indexOf("locked") != -1) {
				throw new MessagingException("LOCKED");
			}
			throw afe;
		}
		
		return store;
	}
	
	/**
	 * Builds a separate session from a clone of input_props instead of the cached one, so the
	 * maintenance connection is independent of queue connections; only INPUTQUEUE copies a
	 * configuration.
	 */
	private Store getQueueMaintenanceStore(int queueType) throws MessagingException {
		String fname = "getQueueMaintenanceStore():  ";
		
		Properties props = new Properties();
		Session sess = null;
		Store store = null;
		boolean bUseAuth = false;
				
		try	{
			switch(queueType)
			{
			case INPUTQUEUE:
				props = (Properties) this.input_props.clone();
				bUseAuth = this.bUseAuthenticationForInput;
				break;
			}
			
			// Read again on every attempt; without the key, expiry is 1,800,000 ms.
			expiry = DataTranslator.getLongForIniString(this.props.getProperty("mail.maintenance.expiration.milliseconds"), QUEUE_MAINTENANCE_EXPIRATION_MILLIS);
			// Final locals so the anonymous Authenticator below can capture them.
			final String mailUser = props.getProperty("mail.user");
			final String mailPwd = props.getProperty("mail.password");			
			
			if (bUseAuth)
			{
				sess = Session.getInstance(props,
						new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return (mailUser != null && mailPwd != null ? new PasswordAuthentication(mailUser, mailPwd) : null);
					}
				});
			} 
			else 
			{
				sess = Session.getInstance(props);
			}

			store = sess.getStore();		
			if (!store.isConnected()) 
			{	
				if (log.isDebugEnabled()) 
				{	
					log.debug("*****mail queue maintenance properties*****");
					for (String key : Collections.synchronizedSortedSet(new TreeSet<String>(props.stringPropertyNames())))
					{
						String value = props.getProperty(key);
						log.debug(key + "=<" + (key.endsWith("password") || key.endsWith(".pwd") ? "****" : value) + ">");
					}
					log.debug("*******************************************\n");
				}
				store.connect(props.getProperty("mail.host"), DataTranslator.getIntForIniString(props.getProperty("mail.port"), -1), props.getProperty("mail.user"), props.getProperty("mail.password"));
			}
		}
		catch(Exception e) {
			String error = e.getMessage();
			
			// Only a message containing "locked", in any case, is rethrown, as the exact "LOCKED"
			// marker maintainQueue tests with equals.
			if(error != null && error.toLowerCase().indexOf("locked") != -1) {
				throw new MessagingException("LOCKED");
			}
		}

		return store;
	}
	
	/**
	 * Returns the field itself, so changes a caller makes to the array affect this class too.
	 */
	public String[] getMailEncryptionPropertyNames() {
		return mailEncryptionPropertyNames;
	}	

	/**
	 * A search term used for its side effect: match flags each expired message DELETED and counts
	 * it, but returns false, so the search itself yields nothing. The "*" pattern is never used in
	 * match.
	 */
	private class ExpirationTerm extends StringTerm {
		int deleted = 0;
		long expiry;

		public ExpirationTerm(long expiry) {
			super("*");
			this.expiry = expiry;
			if (log.isDebugEnabled()) {
				log.debug("Expiration time set to " + expiry + " ms.");
			}
			deleted = 0;
		}

		/**
		 * Messages without a sent date are kept. With expiry 1,800,000, a message sent 31 minutes
		 * ago has elapsed 1,860,000 > expiry and is flagged; one exactly 30 minutes old is not,
		 * since the test is strict.
		 */
		public boolean match(Message message) {
			String fname = "match():  ";
			
			try {
				long current = 0;
				long elapsed = 0;
				long sent = 0;
				
				Date date = message.getSentDate();
				
				if (date != null) {
					sent = date.getTime();
					current = System.currentTimeMillis();
					elapsed = current - sent;
	
					if (elapsed > expiry) {
						if (log.isDebugEnabled()) {
							log.debug("Found an expired message - elapsed time: " + elapsed + " ms");
						}
						
						message.setFlag(Flags.Flag.DELETED, true);
						deleted++;
					}
					else if (log.isDebugEnabled()) {
						log.debug("Found a valid message - elapsed time: " + elapsed + " ms");
					}
				}
			} catch (MessagingException e) {
				logError(log, fname + Util.stackTrace(e));
				// true is returned only when reading or flagging a message fails.
				return true;
			}
			return false;
		}

		/**
		 * Count of messages flagged by this term; maintainQueue logs it after closing the folder.
		 */
		public int getDeletedCount() {
			return deleted;
		}
	}

	/**
	 * Runs the expiration sweep on the input queue's INBOX, retrying up to nTries times; the
	 * configured queue name is used only in log lines.
	 */
	private void maintainQueue(int queueType) throws DSIMsgException {
		String fname = "maintainQueue():  ";
		
		Folder folder = null;
		Store store = null;
		ExpirationTerm term = null;
		String queue = null;
		String queueName = "INPUTQUEUE";
		int nTries = 10;
		
		synchronized(DSIMailMessageQueueFactory.class) {
			if(queueType == INPUTQUEUE) {
				queue = props.getProperty("mail.input.queue");
				if (log.isDebugEnabled()) {
					log.debug(fname + queueName + "(" + queue + ")");
				}
			}
			
			// Up to nTries attempts. A lock on the final attempt ends maintenance without an
			// error. Any other error on the final attempt becomes DSIMsgException DSIMSGERR_QERR.
			for(int n = 1; n <= nTries; n++) {
				try {
					// Each attempt builds its own session and store, so no connection state
					// carries over between attempts.
					store = getQueueMaintenanceStore(queueType);
					folder = store.getFolder("INBOX");
					// READ_WRITE is needed so match can set the DELETED flag.
					folder.open(Folder.READ_WRITE);
					
					if (folder != null) {
						term = new ExpirationTerm(expiry);
						// search calls match on every message in the folder, which is where the
						// flagging happens.
						folder.search(term);
					}
					
					// A successful sweep ends the loop; the finally block still closes the folder
					// and store first.
					break;
				} 
				catch(Exception e) {
					String error = e.getMessage();

					// Exact match on the marker produced by getQueueMaintenanceStore and getStore.
					if(error != null && error.equals("LOCKED")) {
						if(n < nTries) {
							try {
								Thread.sleep(QUEUE_MAINTENANCE_SLEEP_MS);
							} catch (InterruptedException ie) {
								//IGNORE
							}						
						}
						else {
							break;
						}
					}
					else {
						logError(log, Util.stackTrace(e));
						if(n < nTries) {
							try {
								Thread.sleep(QUEUE_MAINTENANCE_SLEEP_MS);
							} catch (InterruptedException ie) {
								//IGNORE
							}						
						}
						else {
							throw new DSIMsgException(DSIMsgException.DSIMSGERR_QERR, e);
						}						
					}
				} 
				finally {
					try {
						if(folder != null && folder.exists()) {
							if(folder.isOpen()) {
								// close(true) expunges the messages flagged DELETED, so this is
								// the point where expired messages leave the server.
								folder.close(true);
								folder = null;
								if (log.isDebugEnabled()) {
									log.debug("Removed " + term.getDeletedCount() + " expired messages from " + queue);
								}
							}
						}
						// Each attempt connects its own store, which is closed with its folder.
						if(store != null) {
							store.close();
							store = null;
						}
					} catch (Exception e) {
						logError(log, fname + Util.stackTrace(e));
						throw new DSIMsgException(DSIMsgException.DSIMSGERR_QERR, e);
					}
				}
			}
		}
	}

	/**
	 * Only the input queue is maintained; output queues are never swept.
	 */
	public void maintain() throws DSIMsgException {
		maintainQueue(INPUTQUEUE);
	}
	
	/**
	 * The fully qualified class name of this factory.
	 */
	public String getType() {
		return DSIMailMessageQueueFactory.class.getName();
	}	
}
