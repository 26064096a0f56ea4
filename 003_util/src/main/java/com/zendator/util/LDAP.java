/*
 * Talks to an LDAP directory through JNDI: it binds to check credentials, runs searches that
 * collect names from the DN-valued attributes of matching entries or return raw attribute values,
 * and adds, modifies or deletes entries. Every public operation follows the same path:
 * setProperties merges the caller's Properties into settings kept on the instance and derives the
 * URL, filters and attribute lists, then the operation fills the shared JNDI environment, opens an
 * InitialLdapContext, does its work and closes the context in a finally block. Entries for add,
 * modify and remove are described beforehand through setAttribute and setClass, and a dn attribute
 * must be among them. Settings, environment, context and entry description all live on the
 * instance and carry over from one call to the next. Naming failures are turned by parseError into
 * a code and description that getError returns afterwards.
 */
package com.zendator.util;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

public class LDAP {
	/**
	 * Property keys read by setProperties, which walks this array by position until the null
	 * entry; its switch is keyed on the index, so inserting or reordering a name changes which
	 * field it sets. The order also matters: ldap.domain (2) is handled before ldap.uid (3) and
	 * ldap.user (4), ldap.search.level (6) before the attribute lists (10, 11), and
	 * ldap.dn.identifer (23) after ldap.object.attributes (10).
	 */
	private static final String[] PROPERTY_NAMES = {
															"ldap.host",
														 "ldap.port",
														 "ldap.domain",
														 "ldap.uid",
														 "ldap.user",
														 "ldap.pwd",
														 "ldap.search.level",
														 "ldap.objects",
														 "ldap.objects.search.string",
														 "ldap.search.base",
														 "ldap.object.attributes",
														 "ldap.match.attributes",
														 "ldap.search.scope",
														 "ldap.debug",
														 "ldap.version",
														 "ldap.deref.link",
														 "ldap.timeout",
														 "ldap.authentication.mode",
														 "ldap.use.ssl",
                                                         "ldap.ssl.key.store",
														 "ldap.ssl.trust.store",
														 "ldap.ssl.key.store.pwd",
														 "ldap.ssl.trust.store.pwd",
														 "ldap.dn.identifer",
														 "ldap.rdns",
														 "ldap.url",
														 "ldap.ssl.protocol",
														 "ldap.ssl.socket.factory.class",
														 "ldap.ssl.key.store.type",
														 "ldap.ssl.key.store.manager.type",
														 "ldap.ssl.trust.store.type",
														 "ldap.ssl.trust.store.manager.type",
														 "ldap.ssl.ciphersuites",
														 null};
	/**
	 * Defaults copied into the instance by the constructor; setProperties overwrites a field only
	 * when the matching property holds a valid string.
	 */
	private static String LDAP_DEFAULT_HOST_NAME = "localhost";
	private static String LDAP_DEFAULT_PORT = "389";
	private static String LDAP_DEFAULT_SSL_PORT = "636";
	/**
	 * Milliseconds; passed to SearchControls.setTimeLimit for searches.
	 */
	private static int LDAP_DEFAULT_TIMEOUT = 10000;
	/**
	 * Semicolon-separated lists. The object classes feed getObjectsFilter, the object attributes
	 * feed getAttributesFilter and setReturnAttributes, and setProperties falls back to these two
	 * when the properties are absent.
	 */
	private static String LDAP_DEFAULT_OBJECTS = "group;groupOfNames;groupOfUniqueMembers";
	private static String LDAP_DEFAULT_OBJECT_ATTRIBUTES = "member;uniqueMember;memberOf";
	/**
	 * Match attribute default, applied by setProperties only when the search level is not
	 * LDAP_ANY.
	 */
	private static String LDAP_DEFAULT_MATCH_ATTRIBUTES = "cn";
	private static int LDAP_DEFAULT_SEARCH_SCOPE = SearchControls.SUBTREE_SCOPE;
	private static String LDAP_DEFAULT_VERSION = "3";
	private static String LDAP_DEFAULT_AUTHENTICATION = "simple";
	private static boolean LDAP_DEFAULT_DEREF_LINK_OPTION = true;
	private static String LDAP_DEFAULT_DN_IDENTIFIER = "cn";
	/**
	 * Only when ldap.ssl.socket.factory.class names this class, ignoring case, does setProperties
	 * publish the SSL key and trust store settings to GlobalVarStorage.
	 */
	private static String LDAP_DEFAULT_SSL_SOCKET_FACTORY = "com.zendator.util.LDAPSSLSocketFactory";
	
	/**
	 * Search levels chosen by ldap.search.level; search() dispatches on them to searchUser,
	 * searchGroups or searchAny.
	 */
	private static final int LDAP_USER = 1;
	private static final int LDAP_GROUPS = 2;
	private static final int LDAP_ANY = 3;
	
	/**
	 * Key under which setProperties stores the SSL Properties in GlobalVarStorage; it has package
	 * visibility.
	 */
	static final String LDAP_SSL_PROPERTIES = "LDAP.SSL.PROPERTIES";
	
	/**
	 * Every property ever passed to setProperties on this instance; later calls add or overwrite
	 * keys but never remove them, so a setting given once stays in force.
	 */
	private Properties props                = new Properties();
	/**
	 * Object class names added by setClass, turned into the objectclass attribute by add.
	 */
	private ArrayList classes               = new ArrayList();
	/**
	 * Attribute name to ArrayList of String values, filled by setAttribute; the dn entry names the
	 * target of add, modify and remove and is itself never written as an attribute.
	 */
	private HashMap attributes              = new HashMap();
	/**
	 * Context opened by each public operation and closed in its finally block; the search helpers
	 * work on the one search() opened.
	 */
	private LdapContext ctx                 = null;
	/**
	 * JNDI environment reused across calls; each operation puts its keys again, so values from a
	 * previous call remain unless overwritten.
	 */
	private Hashtable env                   = new Hashtable();
	private static Logger log               = Logger.getLogger(LDAP.class.getName());
	private String ldapUid                  = null;
	private String ldapPwd                  = null;
	private String ldapHost                 = null;
	private String ldapPort                 = null;
	private String ldapUrl                  = null;
	private String ldapAuthentication       = null;
	private String ldapSearchBase           = null;
	private String ldapDomain               = null;
	private String ldapFilter               = null;
	private String ldapObjects              = null;
	private String ldapAttributes           = null;
	private String ldapVersion              = null;
	private String ldapSSLProtocol          = null;
	private String ldapSSLSocketFactoryClass = null;
	private String ldapSSLKeyStore          = null;
	private String ldapSSLKeyStorePwd       = null;
	private String ldapSSLKeyStoreType      = null;
	private String ldapSSLKeyStoreManagerType = null;
	private String ldapSSLTrustStore        = null;
	private String ldapSSLTrustStorePwd     = null;
	private String ldapSSLTrustStoreType    = null;
	private String ldapSSLTrustStoreManagerType = null;
	private String ldapIdentifier           = null;
	private String ldapRelativeDNs          = null;
	private String ldapSSLCipherSuites      = null;
	/**
	 * One of LDAP_USER, LDAP_GROUPS or LDAP_ANY; it shapes the filter, the return attribute layout
	 * and the match defaults.
	 */
	private int ldapSearchLevel             = 0;
	private int ldapTimeOut                 = 0;
	private int ldapSearchScope             = SearchControls.SUBTREE_SCOPE;
	private boolean bDerefLink              = true;
	/**
	 * Stays false in this class; passed to SearchControls.setReturningObjFlag.
	 */
	private boolean bReturnObjects          = false;
	/**
	 * Attributes requested from the server. For the user and group levels slot 0 holds
	 * ldapIdentifier and the configured attributes follow, which is why searchUser and
	 * searchGroups start at index 1; at LDAP_ANY there is no identifier slot and searchAny starts
	 * at 0.
	 */
	private String[] ldapReturnAttributes   = null;
	/**
	 * Names from ldap.match.attributes; a DN component whose key equals one of them, ignoring
	 * case, is what the user and group searches pick out.
	 */
	private String[] ldapMatchAttributes    = null;
	private boolean bDebug                  = false;
	/**
	 * Two entries, a four-digit code and its description, set by parseError after a naming
	 * failure; null until the first such failure and kept until the next one replaces it.
	 */
	private String[] ldapError              = null;
	private boolean bUseSSL                 = false;
    /**
     * Descriptions indexed by LDAP result code from 0 to 80; parseError reads the entry at the
     * index equal to the code, and codes with no text here hold an empty string.
     */
    private static String[] ERROR_CODE_DESCRIPTIONS =
                                    {
                                     "SUCCESS",
                                     "The LDAP server encountered an internal error and cannot respond with a more specific error.",
                                     "There was a protocol error.  The LDAP server has received an invalid or malformed request from the client or it is not available at the IP address / port specified.",
                                     "The operation's time limit (specified by the client or server has been exceeded.",
                                     "The size limit (specified by the client or server) has been exceeded.",
                                     "The results of a compare operation are false.",
                                     "The results of a compare operation are true.",
                                     "The authentication method supported by the client is not supported by the server.",
                                     "The operation requested by the client requires strong authentication.",
                                     "",
                                     "The server does not hold the target entry of the request but the servers in the referral field might.",
                                     "An LDAP server limit set by an administrative authority has been exceeded.",
                                     "The server was unable to satisfy the request because one or more critical extensions were not available.  Either the server does not support the control or the control is not appropriate for the operation.",
                                     "The session is not protected by a protocol such as Transport Layer Security (TLS), which provides session confidentiality.",
                                     "There is an SASL Bind operation in Progress.",
                                     "",
                                     "The attribute specified in the modify or compare operation does not exist in the entry.",
                                     "The attribute specified in the modify or compare operation does not exist in the LDAP server's schema.",
                                     "The matching rule specified in the search filter does not match a rule defined for the attribute's syntax.",
                                     "The attribute specified in a modify, add, or modify DN operation violates constraints placed on the attribute.",
                                     "The attribute value specified in a modify or add operation already exists as a value for that attribute.",
                                     "The attribute specified in an add, compare or modify operation is an unrecognized or invalid syntax for the attribute.",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "The target object cannot be found.",
                                     "An error occurred when an alias was derefenced.",
                                     "The syntax of the DN is incorrect.",
                                     "The specified operation cannot be performed on a Leaf entry.",
                                     "The client does not have access rights to read the aliased object's name during the search operation or derefencing is not allowed.",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "The client is using an authentication method that it cannot use correctly.",
                                     "The client provided invalid credentials for the bind process.",
                                     "The client does not have sufficient rights to perform the requested operation.",
                                     "The LDAP server is too busy to process the client request at this time.",
                                     "The LDAP server is not available and cannot process the client's bind request at this time.",
                                     "The LDAP server is unwilling to perform the requested operation because of server defined restrictions.",
                                     "An alias or referral loop was detected and the request cannot be completed.",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "The add or modify DN operation violates the schema's structure rules.",
                                     "The add, modify or modify DN operation violates the object class rules for the entry.",
                                     "The requested operation is not allowed on nonleaf entries.",
                                     "The requested operation is not allowed on a Relative Distinguished Name (RDN).  Attributes that form the RDN cannot be modified.",
                                     "The add operation attempted to add an entry that already exists.",
                                     "The modify operation attempted to modify the structure rules of an object class.",
                                     "The results to be returned are too large.",
                                     "The modify operation moves the entry from one LDAP server to another and thus requires more than one LDAP server.",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "",
                                     "The server is shutting down or an unknown error condition was encountered."
                                     };
	
	/**
	 * Starts from the class defaults with empty uid, password and search base; ldapUrl stays null
	 * so the first setProperties call builds it from host and port.
	 */
	public LDAP() {
		super();
		this.ldapUid = "";
		this.ldapPwd = "";
		this.ldapSearchBase = "";
		this.ldapHost = this.LDAP_DEFAULT_HOST_NAME;
		this.ldapPort = this.LDAP_DEFAULT_PORT;
		this.ldapTimeOut = this.LDAP_DEFAULT_TIMEOUT;
		this.ldapObjects = this.LDAP_DEFAULT_OBJECTS;
		this.ldapAttributes = this.LDAP_DEFAULT_OBJECT_ATTRIBUTES;
		this.ldapSearchScope = this.LDAP_DEFAULT_SEARCH_SCOPE;
		this.ldapVersion = this.LDAP_DEFAULT_VERSION;
		this.ldapAuthentication = this.LDAP_DEFAULT_AUTHENTICATION;
		this.bDerefLink = this.LDAP_DEFAULT_DEREF_LINK_OPTION;
		this.ldapIdentifier = this.LDAP_DEFAULT_DN_IDENTIFIER;
		this.ldapSearchLevel = this.LDAP_USER;
	}
	
	/**
	 * Returns true when an InitialLdapContext can be created with the configured principal and
	 * credentials, which makes the JNDI LDAP provider connect and bind; a refused bind surfaces as
	 * a NamingException that is recorded through parseError and rethrown, so callers see either
	 * true or an exception, never false.
	 */
	public boolean authenticate(Properties props)
			throws NamingException, Exception {
		try {
			// After the settings are merged, a missing or empty password under any mode other than
			// none is refused before connecting; its message carries code 49, so parseError
			// records 0049 with the invalid credentials description.
			setProperties(props);
			// A bind with an empty password is anonymous, and the server accepts it.
			if (!this.ldapAuthentication.equals("none") && (this.ldapPwd == null || this.ldapPwd.length() == 0))
				throw new AuthenticationException("[LDAP: error code 49 - empty password]");
			// Set up the environment for creating the initial context
			env.put(Context.INITIAL_CONTEXT_FACTORY,
					"com.sun.jndi.ldap.LdapCtxFactory");
			// The mode comes from ldap.authentication.mode and defaults to simple; with none, no
			// principal or credentials are put in.
			env.put(Context.SECURITY_AUTHENTICATION, this.ldapAuthentication);
			if (!(this.ldapAuthentication.equals("none"))) {
				env.put(Context.SECURITY_PRINCIPAL, this.ldapUid);
				env.put(Context.SECURITY_CREDENTIALS, this.ldapPwd);
			}
			env.put(Context.PROVIDER_URL, this.ldapUrl);
			env.put("java.naming.ldap.version", this.ldapVersion);
			// With SSL on, the provider is told to use ssl and, when a class is configured, to
			// create its sockets through that factory class.
			if (this.bUseSSL) {
				env.put(Context.SECURITY_PROTOCOL, "ssl");
				if (this.ldapSSLSocketFactoryClass != null) {
					env.put("java.naming.ldap.factory.socket", this.ldapSSLSocketFactoryClass);
				}
				if (this.bDebug) {
					// This is a JVM-wide system property, so once set it affects every later SSL
					// connection in the process, not only this one.
					System.setProperty("javax.net.debug", "ssl,record,plaintext,handshake,verbose,keymanager,trustmanager");
				}
			}
			// Keys are printed in sorted order through a TreeSet; every value placed in env is a
			// String, which the cast below relies on.
			if (log.isDebugEnabled()) {
				// log our environment
				log.debug("*********Environment*************");
				Set sortedSet = Collections.synchronizedSortedSet(new TreeSet(env.keySet()));
				Iterator i = sortedSet.iterator();
				while (i.hasNext()) {
					String key = (String) i.next();
					String value = (String) env.get(key);
					// The password never reaches the log; asterisks are printed in its place.
					if (Context.SECURITY_CREDENTIALS.equals(key)) {
						value = "********";
					}
					log.debug(key + "=(" + value + ")");
				}
				log.debug("*********************************\n");
			}
			// Create the initial context
			ctx = new InitialLdapContext(env, null);
			// Reached only when the context was created, that is, when the server accepted the
			// bind; the context is closed again in finally.
			return true;
		} catch (NamingException e) {
			// Kept for getError before the exception is rethrown.
			this.ldapError = parseError(e);
			log.error(Util.stackTrace(e));
			throw e;
		} catch (Exception e) {
			log.error(Util.stackTrace(e));
			throw e;
		} finally {
            try
            {
                // Runs on success and failure alike; ctx is null only when no context has ever
                // been created on this instance.
                if (ctx != null) {
                    ctx.close();
                }
            } catch (Exception e)
            {
                log.error(Util.stackTrace(e));
                throw e;
            }
        }
	}
	
	/**
	 * Finds directory entries for value and returns what the chosen search level extracts, through
	 * searchUser, searchGroups or searchAny. The environment is built the same way as in
	 * authenticate, and the filter and SearchControls are then derived from the merged settings.
	 */
	public ArrayList search(Properties props, String value)
			throws NamingException, Exception {
		String prefix = "search():  ";				
		try {
			setProperties(props);
			// Set up the environment for creating the initial context
			env.put(Context.INITIAL_CONTEXT_FACTORY,
					"com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.SECURITY_AUTHENTICATION, this.ldapAuthentication);
			if (!(this.ldapAuthentication.equals("none"))) {
				env.put(Context.SECURITY_PRINCIPAL, this.ldapUid);
				env.put(Context.SECURITY_CREDENTIALS, this.ldapPwd);
			}
			env.put(Context.PROVIDER_URL, this.ldapUrl);
			env.put("java.naming.ldap.version", this.ldapVersion);
			if (this.bUseSSL) {
				env.put(Context.SECURITY_PROTOCOL, "ssl");
				if (this.ldapSSLSocketFactoryClass != null) {
					env.put("java.naming.ldap.factory.socket", this.ldapSSLSocketFactoryClass);
				}
				if (this.bDebug) {
					System.setProperty("javax.net.debug", "ssl,record,plaintext,handshake,verbose,keymanager,trustmanager");
				}
			}
			if (log.isDebugEnabled()) {
				// log our environment
				log.debug("*********Environment*************");
				Set sortedSet = Collections.synchronizedSortedSet(new TreeSet(env.keySet()));
				Iterator i = sortedSet.iterator();
				while (i.hasNext()) {
					String key = (String) i.next();
					String valueLog = (String) env.get(key);
					if (Context.SECURITY_CREDENTIALS.equals(key)) {
						valueLog = "********";
					}
					log.debug(key + "=(" + valueLog + ")");
				}
				log.debug("*********************************\n");
			}
			// Built after setProperties so it uses the current level, identifier and filter
			// template; getSearchFilter returns null if building it throws.
			String searchFilter = getSearchFilter(value);
			// log generated properties
			if (log.isDebugEnabled()) {
				log.debug("****Code Generated Properties*****");
				log.debug("Search filter=" + searchFilter);
				log.debug("Search base=" + this.ldapSearchBase);
				log.debug("Time limit=" + String.valueOf(ldapTimeOut) + " ms");
				log.debug("Search scope=" + String.valueOf(ldapSearchScope));
				log.debug("Dereference links=" + String.valueOf(bDerefLink));
				log.debug("Object attributes to return:");
				if (this.ldapReturnAttributes != null) {
					for (int i = 0; i < this.ldapReturnAttributes.length; i++) {
						log.debug("\t" + this.ldapReturnAttributes[i]);
					}
				}
				log.debug("Object attributes to match:");
				if (this.ldapMatchAttributes != null) {
					for (int i = 0; i < this.ldapMatchAttributes.length; i++) {
						log.debug("\t" + this.ldapMatchAttributes[i]);
					}
				}
				log.debug("*********************************\n");
			}
			// Create the initial context
			ctx = new InitialLdapContext(env, null);
			// Scope, return attributes, time limit and alias dereferencing all come from
			// setProperties; for example ldap.search.scope=one gives ONELEVEL_SCOPE and
			// ldap.timeout=5000 a five-second limit, while a limit of 0 means no time limit in
			// JNDI.
			SearchControls sc = new SearchControls();
			sc.setSearchScope(this.ldapSearchScope);
			sc.setReturningAttributes(this.ldapReturnAttributes);
			sc.setTimeLimit(this.ldapTimeOut);
			sc.setReturningObjFlag(this.bReturnObjects);
			sc.setDerefLinkFlag(this.bDerefLink);
			// default to USER search level if not set
			switch (ldapSearchLevel) {
			// Each helper searches ctx from ldapSearchBase and closes ctx itself in its finally
			// block.
			case LDAP_USER:
				return searchUser(searchFilter, sc);
			case LDAP_GROUPS:
				// The group search also gets the raw value, since it compares DN components of
				// member values against it, not only the server filter.
				return searchGroups(searchFilter, sc, value);
            case LDAP_ANY:
                return searchAny(searchFilter, sc);
			// Levels other than 1, 2 and 3, including 0, are treated as a user search.
			default:
				return searchUser(searchFilter, sc);
			}
		} catch (NamingException e) {
			this.ldapError = parseError(e);
			log.error(Util.stackTrace(e));
			throw e;
		} catch (Exception e) {
			log.error(Util.stackTrace(e));
			throw e;
		} finally {
            try
            {
                if (ctx != null) {
                    ctx.close();
                }
            } catch (Exception e)
            {
                log.error(Util.stackTrace(e));
                throw e;
            }
		}
	}
	
	/**
	 * Creates the entry named by the dn attribute with an objectclass attribute built from
	 * setClass and one attribute per other setAttribute key. Returns true when created, false when
	 * the server reports the name as already bound with the error recorded, and throws any other
	 * failure.
	 */
	public boolean add(Properties props)
	    throws NamingException, Exception {										
		try {
			setProperties(props);
			// Set up the environment for creating the initial context
			env.put(Context.INITIAL_CONTEXT_FACTORY,
					"com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.SECURITY_AUTHENTICATION, this.ldapAuthentication);
			if (!(this.ldapAuthentication.equals("none"))) {
				env.put(Context.SECURITY_PRINCIPAL, this.ldapUid);
				env.put(Context.SECURITY_CREDENTIALS, this.ldapPwd);
			}
			env.put(Context.PROVIDER_URL, this.ldapUrl);
			env.put("java.naming.ldap.version", this.ldapVersion);
			if (this.bUseSSL) {
				env.put(Context.SECURITY_PROTOCOL, "ssl");
				if (this.ldapSSLSocketFactoryClass != null) {
					env.put("java.naming.ldap.factory.socket", this.ldapSSLSocketFactoryClass);
				}
				if (this.bDebug) {
					System.setProperty("javax.net.debug", "ssl,record,plaintext,handshake,verbose,keymanager,trustmanager");
				}
			}
			if (log.isDebugEnabled()) {
				// log our environment
				log.debug("*********Environment*************");
				Set sortedSet = Collections.synchronizedSortedSet(new TreeSet(env.keySet()));
				Iterator i = sortedSet.iterator();
				while (i.hasNext()) {
					String key = (String) i.next();
					String valueLog = (String) env.get(key);
					if (Context.SECURITY_CREDENTIALS.equals(key)) {
						valueLog = "********";
					}
					log.debug(key + "=(" + valueLog + ")");
				}
				log.debug("*********************************\n");
			}
			// Create ObjectClass attribute
			Attribute oc = new BasicAttribute("objectclass");
			if (log.isDebugEnabled()) {
				log.debug("*********classes*************");
			}
			// Every setClass value is added; an empty class list still puts an objectclass
			// attribute with no values into the entry.
			for (int i = 0; i < classes.size(); i++) {
				oc.add((String) classes.get(i));
				if (log.isDebugEnabled()) {
					log.debug("objectclass=<" + (String) classes.get(i) + ">");
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("*****************************");
			}
			// setAttribute with key dn must have been called first: only its first value is used,
			// and without one this line throws, which the generic catch logs and rethrows.
			String dn = (String) ((ArrayList)attributes.get("dn")).get(0);
			if (log.isDebugEnabled()) {
				log.debug("Adding dn=<" + dn + ">");
			}
			// Create the initial context
			ctx = new InitialLdapContext(env, null);
			// Create attribute container
			Attributes entry = new BasicAttributes();
			// Add our entry objectclass
			entry.put(oc);
			// Create our entry attributes
			if ((attributes != null) && (attributes.size() > 0)) {
			    if (log.isDebugEnabled()) {
						log.debug("*********attributes**********");
				}
			    // HashMap order, so attributes reach the server in no particular order.
			    Set s = attributes.keySet();
			    Iterator i = s.iterator();
			    while (i.hasNext()) {
			        String key = (String) i.next();
			        ArrayList valueList = (ArrayList) attributes.get(key);
			        Attribute attribute = new BasicAttribute(key);
			        boolean isValueSet = false;
			        for(int j = 0; j < valueList.size(); j++) {
			            String attValue = (String) valueList.get(j);
			            // Values failing Util.isValidString are dropped, and the dn key is
			            // excluded because it names the entry instead of being stored in it.
			            if((Util.isValidString(attValue)) && (!key.equalsIgnoreCase("dn"))) {
				            if (log.isDebugEnabled()) {
				    			log.debug(key + "=<" + attValue + ">");
				    	    }
							attribute.add(attValue);
							isValueSet = true;
				    	}
			        }
			        // A key whose values were all dropped adds no attribute, which is also how the
			        // dn key stays out of the entry.
			        if(isValueSet) {
			            entry.put(attribute);
			        }
			    }
			    if (log.isDebugEnabled()) {
					log.debug("*****************************");
			    }
			}
			// Add our entry
			ctx.createSubcontext(dn, entry);
			return true;
		} catch (NameAlreadyBoundException e) {
			// An existing entry is not an exception for the caller: the error is recorded and
			// false is returned.
			this.ldapError = parseError(e);
			log.error(Util.stackTrace(e));
			return false;
		}catch (NamingException e) {
			this.ldapError = parseError(e);
			log.error(Util.stackTrace(e));
			throw e;
		} catch (Exception e) {
			log.error(Util.stackTrace(e));
			throw e;
		} finally {
            try
            {
                if (ctx != null) {
                    ctx.close();
                }
            } catch (Exception e)
            {
                log.error(Util.stackTrace(e));
                throw e;
            }
		}
	}
	
	/**
     * 
     * update attributes associated with a specified DN.  Note that you cannot 
     * modify "dn" an attribute using this method.
     * 
     * @param props to modify
     * @param modifyType 1 to add, 2 to remove or 3 to replace the attribute values
     * @return true if the update was successful, false if the name is already bound
     * @throws NamingException
     * @throws Exception
     */
    public boolean modify(Properties props, int modifyType)
            throws NamingException, Exception {
    	try
        {
            // Modify uses the same merged settings and dn attribute as add; the values given
            // through setAttribute become the values to add, remove or replace.
            setProperties(props);
            // Set up the environment for creating the initial context
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.SECURITY_AUTHENTICATION, this.ldapAuthentication);
            if (!(this.ldapAuthentication.equals("none")))
            {
                env.put(Context.SECURITY_PRINCIPAL, this.ldapUid);
                env.put(Context.SECURITY_CREDENTIALS, this.ldapPwd);
            }
            env.put(Context.PROVIDER_URL, this.ldapUrl);
            env.put("java.naming.ldap.version", this.ldapVersion);
            
            if (this.bUseSSL) {
                env.put(Context.SECURITY_PROTOCOL, "ssl");
                if (this.ldapSSLSocketFactoryClass != null)
                {
                    env.put("java.naming.ldap.factory.socket", this.ldapSSLSocketFactoryClass);
                }
                if (this.bDebug) {
					System.setProperty("javax.net.debug", "ssl,record,plaintext,handshake,verbose,keymanager,trustmanager");
				}
            }
                       
            if (log.isDebugEnabled()) {
				// log our environment
				log.debug("*********Environment*************");
				Set sortedSet = Collections.synchronizedSortedSet(new TreeSet(env.keySet()));
				Iterator i = sortedSet.iterator();
				while (i.hasNext()) {
					String key = (String) i.next();
					String valueLog = (String) env.get(key);
					if (Context.SECURITY_CREDENTIALS.equals(key)) {
						valueLog = "********";
					}
					log.debug(key + "=(" + valueLog + ")");
				}
				log.debug("*********************************\n");
			}	
            
            // map the caller's modify type (1 add, 2 remove, 3 replace) to the DirContext operation
            switch (modifyType) {
            // The DirContext constants are ADD_ATTRIBUTE 1, REPLACE_ATTRIBUTE 2 and
            // REMOVE_ATTRIBUTE 3, so the caller's 2 and 3 swap meaning here; any other value is
            // left as is and given to ModificationItem, which accepts only those three.
            case 1: {
                modifyType = DirContext.ADD_ATTRIBUTE;           
                break;
            }
            case 2: {
                modifyType = DirContext.REMOVE_ATTRIBUTE;
                break;
            }
            case 3: {
                modifyType = DirContext.REPLACE_ATTRIBUTE;
                break;
            }
            }
            // The first dn value names the entry to change; a missing dn entry throws here and is
            // rethrown.
            String dn = (String) ((ArrayList)attributes.get("dn")).get(0);
            if (log.isDebugEnabled()) {
                log.debug("Modifying dn=<" + dn + ">");
            }
            // Create the initial context
            ctx = new InitialLdapContext(env, null);
            // Create attribute container
            ModificationItem[] mods = new ModificationItem[attributes.size() - 1];
            // create our modification entry attributes
            if ((attributes != null) && (attributes.size() > 0)) {
                if (log.isDebugEnabled())
                {
                    log.debug("*********attributes**********");
                }
                // mods was sized one smaller than the attribute map because the dn key never
                // yields an item. Example: keys dn, mail and title where every title value fails
                // validation give an array of 2 with one item for mail, and the copy below trims
                // it to 1.
                int modifyIndex = 0;
                Set s = attributes.keySet();
                Iterator i = s.iterator();
                while (i.hasNext()) {
                    String key = (String) i.next();
                    ArrayList valueList = (ArrayList) attributes.get(key);
                    Attribute attribute = new BasicAttribute(key);
                    boolean isValueSet = false;
                    for(int j = 0; j < valueList.size(); j++) {
                        String attValue = (String) valueList.get(j);
                        if((Util.isValidString(attValue)) && (!key.equalsIgnoreCase("dn"))) {
                            if (log.isDebugEnabled()) {
				    			log.debug(key + "=<" + attValue + ">");
				    	    }
                            attribute.add(attValue);
                            isValueSet = true; 
                        }
                    }           
                    // Each item carries every valid value of one key, all under the same
                    // operation.
                    if(isValueSet) {
                        mods[modifyIndex++] = new ModificationItem(modifyType, attribute);
                    }                    
                }                
                // Only the attributes that got an item are handed on.
                mods = Arrays.copyOf(mods, modifyIndex);
                if (log.isDebugEnabled()) {
                    log.debug("*****************************");
                }
            }            
            // modify our entry
            ctx.modifyAttributes(dn, mods);
            // True only after modifyAttributes accepted the whole list of items.
            return true;
        } catch (NameAlreadyBoundException nabe)
        {
            // As in add, this exception type yields false with the error kept for getError; every
            // other naming failure is rethrown.
            this.ldapError = parseError(nabe);
            log.error(Util.stackTrace(nabe));
            return false;
        }catch (NamingException ne)
        {
            this.ldapError = parseError(ne);
            log.error(Util.stackTrace(ne));
            throw ne;
        } catch (Exception e)
        {
            log.error(Util.stackTrace(e));
            throw e;
        } finally {
            try
            {
                if (ctx != null) {
                    ctx.close();
                }
            } catch (Exception e)
            {
                log.error(Util.stackTrace(e));
                throw e;
            }
        }
            
    }
    
    
    
    /**
     * remove an entry and it's associated attributes for a specified DN.
     * 
     * @param props holding the entry's properties
     * @return true if the entry was removed, false if the name is already bound
     * @throws NamingException
     * @throws Exception
     */
    public boolean remove(Properties props)
            throws NamingException, Exception {                                       
        try
        {
            setProperties(props);
            // Set up the environment for creating the initial context
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.SECURITY_AUTHENTICATION, this.ldapAuthentication);
            if (!(this.ldapAuthentication.equals("none")))
            {
                env.put(Context.SECURITY_PRINCIPAL, this.ldapUid);
                env.put(Context.SECURITY_CREDENTIALS, this.ldapPwd);
            }
            env.put(Context.PROVIDER_URL, this.ldapUrl);
            env.put("java.naming.ldap.version", this.ldapVersion);
            if (this.bUseSSL) {
                env.put(Context.SECURITY_PROTOCOL, "ssl");
                if (this.ldapSSLSocketFactoryClass != null)
                {
                    env.put("java.naming.ldap.factory.socket", this.ldapSSLSocketFactoryClass);
                }
                if (this.bDebug) {
					System.setProperty("javax.net.debug", "ssl,record,plaintext,handshake,verbose,keymanager,trustmanager");
				}
            }
                       
            if (log.isDebugEnabled()) {
				// log our environment
				log.debug("*********Environment*************");
				Set sortedSet = Collections.synchronizedSortedSet(new TreeSet(env.keySet()));
				Iterator i = sortedSet.iterator();
				while (i.hasNext()) {
					String key = (String) i.next();
					String valueLog = (String) env.get(key);
					if (Context.SECURITY_CREDENTIALS.equals(key)) {
						valueLog = "********";
					}
					log.debug(key + "=(" + valueLog + ")");
				}
				log.debug("*********************************\n");
			}
            // Only the dn attribute matters here; other attributes and classes set on the instance
            // are ignored.
            String dn = (String) ((ArrayList)attributes.get("dn")).get(0);
            if (log.isDebugEnabled()) {
                log.debug("Removing dn=<" + dn + ">");
            }
            // Create the initial context
            ctx = new InitialLdapContext(env, null);
            // Deletes the entry itself; with the built URL, which carries no base DN, dn must be
            // the entry's full distinguished name.
            ctx.destroySubcontext(dn);            
            return true;
        } catch (NameAlreadyBoundException nabe)
        {
            this.ldapError = parseError(nabe);
            log.error(Util.stackTrace(nabe));
            return false;
        }catch (NamingException ne)
        {
            this.ldapError = parseError(ne);
            log.error(Util.stackTrace(ne));
            throw ne;
        } catch (Exception e)
        {
            log.error(Util.stackTrace(e));
            throw e;
        } finally {
            try
            {
                if (ctx != null) {
                    ctx.close();
                }
            } catch (Exception e)
            {
                log.error(Util.stackTrace(e));
                throw e;
            }
        }               
    }
	
	/**
	 * Merges the given Properties into this.props and then derives every field from the merged set
	 * by walking PROPERTY_NAMES in index order. Values that fail Util.isValidString are skipped,
	 * leaving the previous field value in place. It then chooses the SSL port, publishes SSL store
	 * settings and builds ldapUrl; any exception is logged and ends processing at that point
	 * without reaching the caller.
	 */
	private void setProperties(Properties props) {
		String prefix = "setProperties():  ";
		try {
			// Null-valued entries are not copied; a key absent from props keeps the value from an
			// earlier call.
			if (props != null && !props.isEmpty()) {
				Iterator i = props.keySet().iterator();
				while (i.hasNext()) {
					String key = (String) i.next();
					String value = props.getProperty(key);
					if (value != null) {
						this.props.put(key, value);
					}
				}
			}
			// Tracks whether ldap.port was present in the merged settings, so the SSL default port
			// is applied only otherwise.
			boolean bFoundPort = false;
			for (int i = 0; PROPERTY_NAMES[i] != null; i++) {
				String value = null;
				// Indices 7 and 10 always yield a value because of their defaults, so ldapObjects
				// and the return attributes are set on every call; index 11 gets cn as default
				// except at LDAP_ANY, where the field keeps its previous value unless configured.
				if (i == 7) {
					value = this.props.getProperty(PROPERTY_NAMES[i],
							LDAP_DEFAULT_OBJECTS);
				} else if (i == 10) {
					value = this.props.getProperty(PROPERTY_NAMES[i],
							LDAP_DEFAULT_OBJECT_ATTRIBUTES);
				} else if (i == 11) {
				    if(ldapSearchLevel != LDAP_ANY) {
				        value = this.props.getProperty(PROPERTY_NAMES[i], LDAP_DEFAULT_MATCH_ATTRIBUTES);
				    }
				    else {
				        value = this.props.getProperty(PROPERTY_NAMES[i], null);
				    }
				} else {
					value = this.props.getProperty(PROPERTY_NAMES[i]);
				}
				if (Util.isValidString(value)) {
					// Decrypt property if it is encrypted and a valid string
					if (value.regionMatches(true, 0, "~ENCRYPTED", 0, 10)) {
						// A value starting with ~ENCRYPTED in any case has its first 11
						// characters, the marker plus one separating character, removed and is
						// replaced by what DataCrypt.decryptString returns for the rest.
						value = DataCrypt.decryptString(value.substring(11,
								value.length()));
					}
					switch (i) {
					case 0:
						this.ldapHost = value;
						break;

					case 1:
						this.ldapPort = value;
						//set a flag so we know the port was explicitly set
						bFoundPort = true;
						break;

					case 2:
						// A domain such as example.com becomes the search base DC=example,DC=com;
						// a domain containing a rejected character leaves both domain and search
						// base untouched.
						if (isValidDomain(value)) {
							this.ldapDomain = value;
							setSearchBase(value);
						}
						break;

					case 3:
						if (this.ldapDomain != null) {
							this.ldapUid = value + "@" + this.ldapDomain;
						}
						else {
							this.ldapUid = value;
						}
						break;

					case 4:
						// ldap.user replaces whatever ldap.uid produced, domain suffix included.
						this.ldapUid = value;
						break;

					case 5:
						this.ldapPwd = value;
						break;

					case 6:
						// Only numeric values are considered; DataTranslator converts them with
						// LDAP_USER as fallback.
						if (Util.isNumeric(value)) {
							this.ldapSearchLevel = DataTranslator
									.getIntForIniString(value, LDAP_USER);
						}
						break;

					case 7:
						this.ldapObjects = value;
						break;

					case 8:
						this.ldapFilter = value;
						break;

					case 9:
						// An explicit ldap.search.base wins over the one derived from ldap.domain
						// because it is processed later.
						this.ldapSearchBase = value;
						break;

					case 10:
						this.ldapAttributes = value;
						// Uses ldapSearchLevel as already set at index 6, which decides whether an
						// identifier slot is reserved.
						setReturnAttributes(value);
						break;
					case 11:
						setMatchAttributes(value);
						break;
					case 12:
						// Values other than base, one and sub leave the previous scope unchanged.
						if (value.equalsIgnoreCase("base")) {
							this.ldapSearchScope = SearchControls.OBJECT_SCOPE;
						} else if (value.equalsIgnoreCase("one")) {
							this.ldapSearchScope =  SearchControls.ONELEVEL_SCOPE;
						} else if (value.equalsIgnoreCase("sub")) {
							this.ldapSearchScope =  SearchControls.SUBTREE_SCOPE;
						}
						break;
					case 13:
						this.bDebug = DataTranslator.getBooleanForIniString(
								value, false);
						break;
					case 14:
						if (Util.isNumeric(value)) {
							int version = DataTranslator.getIntForIniString(
									value, 3);
							// Only versions 2 and 3 are kept; ldap.version=4, for instance,
							// becomes 3.
							if (version < 2 || version > 3) {
								version = Integer
										.parseInt(LDAP_DEFAULT_VERSION);
							}
							this.ldapVersion = String.valueOf(version);
						}
						break;
					case 15:
						this.bDerefLink = DataTranslator
								.getBooleanForIniString(value, true);
						break;

					case 16:
						if (Util.isNumeric(value)) {
							// A non-numeric timeout is ignored and the earlier value stays.
							this.ldapTimeOut = DataTranslator
									.getIntForIniString(value,
											LDAP_DEFAULT_TIMEOUT);
						}
						break;
					case 17:
						this.ldapAuthentication = value;
						break;
					case 18:
						// Turning SSL on here also affects the port default and the SSL property
						// publishing after the loop.
						this.bUseSSL = DataTranslator
								.getBooleanForIniString(value, false);
						break;

					case 19:
						this.ldapSSLKeyStore = value;
						break;

					case 20:
						this.ldapSSLTrustStore = value;
						break;

					case 21:
						this.ldapSSLKeyStorePwd = value;
						break;

					case 22:
						this.ldapSSLTrustStorePwd = value;
						break;

					case 23:
						this.ldapIdentifier = value;
						// The return attributes (10) were built with the identifier before this one.
						setReturnAttributes(this.ldapAttributes);
						break;
						
					case 24:
						this.ldapRelativeDNs = value;
						break;
					case 25:
						// A configured URL is used as is, and host, port and the SSL port default
						// no longer affect it.
						this.ldapUrl = value;
						break;
					case 26:
						this.ldapSSLProtocol = value;
						break;
					case 27:
						this.ldapSSLSocketFactoryClass = value;
						break;
					case 28:
						this.ldapSSLKeyStoreType = value;
						break;
					case 29:
						this.ldapSSLKeyStoreManagerType = value;
						break;
					case 30:
						this.ldapSSLTrustStoreType = value;
						break;
					case 31:
						this.ldapSSLTrustStoreManagerType = value;
						break;
					case 32:
						this.ldapSSLCipherSuites = value;
						break;
					default:
						break;
					}
				}
			}
			//If no custom portnumber is specified and SSL set the default SSL port
			if (!bFoundPort && bUseSSL) {
				// Applied after the loop, so it does not depend on where ldap.port and
				// ldap.use.ssl sit in the array.
				this.ldapPort = LDAP_DEFAULT_SSL_PORT;
			}
			// With SSL and a socket factory class named, the thread's context class loader is set
			// to the loader of this class; the store settings are published only for the default
			// factory class and only while no entry exists yet, so later instances with different
			// store settings do not replace that entry here.
			if(this.bUseSSL && this.ldapSSLSocketFactoryClass != null) {
			    if((this.ldapSSLSocketFactoryClass.equalsIgnoreCase(this.LDAP_DEFAULT_SSL_SOCKET_FACTORY)) && 
			            (GlobalVarStorage.getStorage().getGlobalVarFor(LDAP_SSL_PROPERTIES) == null))
			    {
	                Properties sslProps = new Properties();
	                // Only settings that were given are copied, each under a shorter key without
	                // the ldap.ssl prefix, e.g. ldap.ssl.key.store becomes key.store.
	                if(this.ldapSSLProtocol != null) {
	                    sslProps.put("ssl.protocol", this.ldapSSLProtocol);
	                }
	                if(this.ldapSSLKeyStore != null) {
	                    sslProps.put("key.store", this.ldapSSLKeyStore);
	                }
	                if(this.ldapSSLKeyStorePwd != null) {
	                    sslProps.put("key.store.pwd", this.ldapSSLKeyStorePwd);
	                }
	                if(this.ldapSSLKeyStoreType != null) {
	                    sslProps.put("key.store.type", this.ldapSSLKeyStoreType);
	                }
	                if(this.ldapSSLKeyStoreManagerType != null) {
	                    sslProps.put("key.store.manager.type", this.ldapSSLKeyStoreManagerType);
	                }
	                if(this.ldapSSLTrustStore != null) {
	                    sslProps.put("trust.store", this.ldapSSLTrustStore);
	                }
	                if(this.ldapSSLTrustStorePwd != null) {
	                    sslProps.put("trust.store.pwd", this.ldapSSLTrustStorePwd);
	                }
	                if(this.ldapSSLTrustStoreType != null) {
	                    sslProps.put("trust.store.type", this.ldapSSLTrustStoreType);
	                }
	                if(this.ldapSSLTrustStoreManagerType != null) {
	                    sslProps.put("trust.store.manager.type", this.ldapSSLTrustStoreManagerType);
	                }
	                if(this.ldapSSLCipherSuites != null) {
	                    sslProps.put("ciphersuites", this.ldapSSLCipherSuites);
	                }
	                GlobalVarStorage.getStorage().createGlobalVarFor(LDAP_SSL_PROPERTIES, sslProps);
			    }
			    //Set the context classloader to the classloader that loaded this class
			    Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
			}		
			//create ldap url
			if(this.ldapUrl == null) {
			    this.ldapUrl = "ldap://" + this.ldapHost + ":" + this.ldapPort + "/";
			}
			if (log.isDebugEnabled()) {
			    log.debug("*********LDAP Properties*********");
			    Set s = this.props.keySet();
				Set sortedSet = Collections.synchronizedSortedSet(new TreeSet(s));
				Iterator i = sortedSet.iterator();
				while (i.hasNext()) {
					String key = (String) i.next();
					String value = this.props.getProperty(key);
					// Every key ending in .pwd is masked, which covers ldap.pwd and both store
					// passwords.
					if (key.endsWith(".pwd")) {
						value = "********";
					}
					log.debug(key + "=(" + value + ")");
				}
				log.debug("*********************************");
			}
		} catch (Exception e) {
			// Configuration errors do not propagate: fields set before the failure keep their new
			// values and the rest keep their old ones.
			log.error(prefix + Util.stackTrace(e));
		}
	}

	/**
	 * The error pair from the most recent naming failure on this instance, or null if none has
	 * occurred; successful calls do not clear it.
	 */
	public String[] getError() {
		return this.ldapError;
	}

	/**
	 * Turns each dot into a new DC component, e.g. corp.example.com gives
	 * DC=corp,DC=example,DC=com; an invalid string leaves the search base unchanged.
	 */
	private void setSearchBase(String domain) {
		String prefix = "setSearchBase():  ";
		if (Util.isValidString(domain)) {
			String value = "";
			try {
				value = "DC=" + domain.replaceAll("\\.", ",DC=");				
			} catch (Exception e) {
				log.error(prefix + Util.stackTrace(e));
			}
			this.ldapSearchBase = value;
		}
	}

	/**
	 * Builds an objectClass filter from a semicolon list: group gives (objectClass=group), while
	 * group;groupOfNames gives (|(objectClass=group)(objectClass=groupOfNames)). An invalid string
	 * or an exception returns the input unchanged.
	 */
	private String getObjectsFilter(String objects) {
		String prefix = "getObjectsFilter():  ";
		String filter = null;
		try {
			if (!(Util.isValidString(objects))) {
				return objects;
			}
			String[] objectArray = objects.split(";");
			if ((objectArray == null) || (objectArray.length <= 0)) {
				return objects;
			}
			StringBuffer filterSb = new StringBuffer(1024);
			if (objectArray.length > 1) {
				filterSb.append("(|");
			}
			for (int i = 0; i < objectArray.length; i++) {
				filterSb.append("(objectClass=");
				filterSb.append(objectArray[i]);
				filterSb.append(")");
			}
			if (objectArray.length > 1) {
				filterSb.append(")");
			}
			filter = filterSb.toString();
		} catch (Exception e) {
			log.error(prefix + Util.stackTrace(e));
			return objects;
		}
		return filter;
	}

	/**
	 * Builds a presence filter from a semicolon list: member gives (member=*), while
	 * member;memberOf gives (|(member=*)(memberOf=*)). getSearchFilter may later replace each *
	 * with a concrete DN.
	 */
	private String getAttributesFilter(String attributes) {
		String prefix = "getAttributesFilter():  ";
		String filter = null;
		try {
			if (!(Util.isValidString(attributes))) {
				return attributes;
			}
			String[] attributeArray = attributes.split(";");
			if ((attributeArray == null) || (attributeArray.length <= 0)) {
				return attributes;
			}
			StringBuffer filterSb = new StringBuffer(1024);
			if (attributeArray.length > 1) {
				filterSb.append("(|");
			}
			for (int i = 0; i < attributeArray.length; i++) {
				filterSb.append("(");
				filterSb.append(attributeArray[i]);
				filterSb.append("=*)");
			}
			if (attributeArray.length > 1) {
				filterSb.append(")");
			}
			filter = filterSb.toString();
		} catch (Exception e) {
			log.error(prefix + Util.stackTrace(e));
			return attributes;
		}
		return filter;
	}

	// Escapes the characters that have a special meaning in an LDAP search filter
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return value;
		}
		// Each special character becomes a backslash and two hex digits, e.g. a*(b) becomes
		// a\2a\28b\29, so the value is matched literally instead of acting as a wildcard or
		// grouping.
		StringBuffer escapedSb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				escapedSb.append("\\5c");
				break;
			case '*':
				escapedSb.append("\\2a");
				break;
			case '(':
				escapedSb.append("\\28");
				break;
			case ')':
				escapedSb.append("\\29");
				break;
			case '\0':
				escapedSb.append("\\00");
				break;
			default:
				escapedSb.append(c);
				break;
			}
		}
		return escapedSb.toString();
	}

	/**
	 * Chooses among three filter shapes: a configured template, a bare identifier match for user
	 * searches, or a combined objectClass and attribute filter for the other levels. The search
	 * value is escaped first in every case, and any exception yields null.
	 */
	private String getSearchFilter(String value) {
		String prefix = "getSearchFilter():  ";
		String filter = null;
		try {
			String escapedValue = escapeFilterValue(value);
			//If filter is set, use it.
			if (Util.isValidString(this.ldapFilter)) {
				// The configured ldap.objects.search.string is a template; Util.replace puts the
				// escaped value in place of ?, e.g. (uid=?) with a*b gives (uid=a\2ab).
				filter = Util.replace(this.ldapFilter, "?", escapedValue);
			} 
			else {
			    //If no filter and looking for users only we can make the filter
			    //smaller by just looking for the identifier
    			if(this.ldapSearchLevel == LDAP_USER) {
				    // With identifier cn and value jsmith the filter is cn=jsmith, without
				    // enclosing parentheses.
				    filter = this.ldapIdentifier + "=" + escapedValue;
    			}
				else {
					// With the default lists this gives
					// (&(|(objectClass=group)(objectClass=groupOfNames)(objectClass=groupOfUniqueMembers))(|(member=*)(uniqueMember=*)(memberOf=*))),
					// which matches every such entry with any member value.
					StringBuffer filterSb = new StringBuffer(1024);
					filterSb.append("(&");
					filterSb.append(getObjectsFilter(this.ldapObjects));
					filterSb.append(getAttributesFilter(this.ldapAttributes));
					filterSb.append(")");
					// With ldap.rdns set, each * becomes the member's full DN, e.g. rdns
					// ou=People,dc=example and value jsmith turn (member=*) into
					// (member=cn=jsmith,ou=People,dc=example), so the server returns only groups
					// holding that member; without it every group comes back and searchGroups does
					// the matching.
					if(this.ldapRelativeDNs != null) {
					    //put together the relative DNS and filter
					    filter = Util.replace(filterSb.toString(), "*", this.ldapIdentifier + "=" + escapedValue + "," + this.ldapRelativeDNs);
					}
					else {
					    filter = filterSb.toString();
					}
				}
			} 
		} catch (Exception e) {
			log.error(prefix + Util.stackTrace(e));
			return null;
		}
		return filter;
	}

	/**
	 * Splits the semicolon list into ldapReturnAttributes, reserving slot 0 for ldapIdentifier
	 * unless the level is LDAP_ANY. Example with identifier cn: member;memberOf gives {cn, member,
	 * memberOf} at the user or group level and {member, memberOf} at LDAP_ANY. An invalid string
	 * leaves the previous array.
	 */
	private void setReturnAttributes(String attributes) {
		String prefix = "setReturnAttributes():  ";
		try {
			if (Util.isValidString(attributes)) {
				// Return the attributes for the dn and additional items
				String[] ldapAttributes = attributes.split(";");
				if (ldapAttributes != null) {
					// Set our position of the next item
					int n = 0;									
					this.ldapReturnAttributes = 
						new String[(this.ldapSearchLevel != LDAP_ANY) ? ldapAttributes.length + 1 : ldapAttributes.length];
					if(this.ldapSearchLevel != LDAP_ANY) {
					    // Alway return the dn identifier
					    this.ldapReturnAttributes[0] = this.ldapIdentifier;
					    // Increment our position counter, since we already set [0]
					    n++;
					}
					// Parse all needed selected attributes into a string array
					for (int i = 0; i < ldapAttributes.length; i++) {
						this.ldapReturnAttributes[n] = ldapAttributes[i];
						n++;
					}
				}
			}
		} catch (Exception e) {
			log.error(prefix + Util.stackTrace(e));
		}
	}

	/**
	 * Splits the semicolon list into ldapMatchAttributes; an invalid string leaves the previous
	 * array in place.
	 */
	private void setMatchAttributes(String attributes) {
		String prefix = "setMatchAttributes():  ";
		try {
			if (Util.isValidString(attributes)) {
				// Return the attributes to match values against
				String[] ldapAttributes = attributes.split(";");
				if (ldapAttributes != null) {
					this.ldapMatchAttributes = ldapAttributes;
				}
			}
		} catch (Exception e) {
			log.error(prefix + Util.stackTrace(e));
		}
	}

	/**
	 * Accepts a domain only if it holds none of , = \ / ; | - or _, e.g. example.com passes and
	 * my-corp.com fails; an invalid string also fails. Only a passing domain becomes ldapDomain
	 * and the search base.
	 */
	private boolean isValidDomain(String domain) {
		String prefix = "isValidDomain():  ";
		boolean bIsValid = false;
		try {
			if (Util.isValidString(domain)) {
				int length = domain.length();
				for (int i = 0; i < length; i++) {
					if (domain.charAt(i) == ',') {
						return false;
					} else if (domain.charAt(i) == '=') {
						return false;
					} else if (domain.charAt(i) == '\\') {
						return false;
					} else if (domain.charAt(i) == '/') {
						return false;
					} else if (domain.charAt(i) == ';') {
						return false;
					} else if (domain.charAt(i) == '|') {
						return false;
					} else if (domain.charAt(i) == '-') {
						return false;
					} else if (domain.charAt(i) == '_') {
						return false;
					}
				}
				bIsValid = true;
			}
		} catch (Exception e) {
			log.error(prefix + Util.stackTrace(e));
		}
		return bIsValid;
	}

	/**
	 * Produces {code, description}, the code being a four-digit string such as 0049 and the
	 * description taken from ERROR_CODE_DESCRIPTIONS. Exception types are checked first, then a
	 * connection failure in the root cause, then the number after the word code in the
	 * explanation, with 0080 as fallback.
	 */
	private String[] parseError(NamingException e) {
		String prefix = "parseError():  ";
		String[] error = new String[2];
		try {
			// These checks run in order and a later match overwrites an earlier one.
			if (e instanceof AuthenticationNotSupportedException) {
			    error[0] = "0007";
			    error[1] = ERROR_CODE_DESCRIPTIONS[7];
			}
			if (e instanceof CommunicationException) {
                error[0] = "0002";
                error[1] = ERROR_CODE_DESCRIPTIONS[2];
			}
            if (e instanceof ServiceUnavailableException) {
                error[0] = "0052";
                error[1] = ERROR_CODE_DESCRIPTIONS[52];
            }
			// A refused connection or unknown host in the root cause is reported as 0003.
			if (error[0] == null) {
				Exception ex = (Exception)e.getRootCause();
				if ((ex instanceof ConnectException) || (ex instanceof UnknownHostException)) {
	                error[0] = "0003";
	                error[1] = ERROR_CODE_DESCRIPTIONS[3];
				}
			}
			// Takes the token after code. For [LDAP: error code 49 - Invalid Credentials] the
			// tokens are [LDAP:, error, code, 49 and so on; code is token 2, so j becomes 3, token
			// 3 parses to 49, and the result is 0049 with the invalid credentials description.
			if (error[0] == null) {
				String explanation = e.getExplanation();
				if (Util.isValidString(explanation)) {			    
				    if (log.isDebugEnabled()) {
                        log.debug(prefix + explanation);
                    }
					String[] tokens = explanation.split(" ");
					int i = 0;
					int j = 0;
					if (tokens != null) {
						for (i = 0; i < tokens.length; i++) {
							if (tokens[i].equalsIgnoreCase("code")) {
								j = i + 1;
							}
							// j stays 0 until code is seen, so the i != 0 test keeps token 0 from
							// being taken; once a code is set, later numbers are ignored.
							if ((i != 0) && (i == j)) {
								if (error[0] == null) {
									DecimalFormat f = new DecimalFormat("0000");
									String formattedValue = null;
									int value = 0;
									try {
										// A token that is not a plain integer, such as 49], leaves
										// the code null so the 0080 fallback applies.
										value = Integer.parseInt(tokens[i]);
										formattedValue = f.format(value);
									} catch (NumberFormatException nfe) {
												
									}
									error[0] = formattedValue;
									// Code 0 gets no description here; the index 80 text is filled
									// in below.
									if(value != 0) {
									    error[1] = ERROR_CODE_DESCRIPTIONS[value];
									}
								}
							}
						}
					}
				}
			}
			// Anything still unidentified is reported as 0080, and any code without a description
			// gets the index 80 text.
			if (error[0] == null) {
				error[0] = "0080";
			}
			if(error[1] == null) {
			    error[1] = ERROR_CODE_DESCRIPTIONS[80];
			}
		} catch (Exception ex) {
			log.error(prefix + Util.stackTrace(ex));
		}
		return error;
	}

	/**
	 * Returns the identifier values of groups under ldapSearchBase that list the searched value in
	 * one of their member attributes. For each result it reads the identifier, then walks each
	 * value of the return attributes after slot 0, splits it on commas into key=value pairs and
	 * adds the group once when a pair's key is a match attribute and its value equals
	 * groupByAttributeValue.
	 */
	private ArrayList searchGroups(String searchFilter, SearchControls sc,
			String groupByAttributeValue) throws NamingException, Exception {
		String prefix = "searchGroups():  ";
		// Get results of group search
		ArrayList groupList = new ArrayList();
		try {
			NamingEnumeration results = ctx.search(this.ldapSearchBase,
					searchFilter, sc);
			// Cycle through all entries
			while (results.hasMore()) {
				SearchResult sr = (SearchResult) results.next();				
				if (log.isDebugEnabled()) {
					if(sr.isRelative()) {
						log.debug("****Processing DN entry name:  " + sr.getName() + "," + this.ldapSearchBase);
					}
					else {
						log.debug("****Processing DN entry name:  " + sr.getName());
					}
				}
				// Get matching object's attributes
				Attributes attributes = sr.getAttributes();
				if (attributes != null) {
					// Get "name" attribute value
					Attribute attnamevalue = attributes
							.get(this.ldapIdentifier);
					// Get "name" attribute as String for Attribute
					String attributeValue = null;
					if (attnamevalue != null) {
						// Only the first value of the identifier is used; a group without it is
						// never added.
						attributeValue = (String) attnamevalue.get();
					}
					// Now process remaining attributes
					if (this.ldapReturnAttributes != null) {
						// Slot 0 is the identifier itself, so only the member attributes are
						// examined.
						for (int a = 1; a < this.ldapReturnAttributes.length; a++) {
							Attribute att = attributes
									.get(this.ldapReturnAttributes[a]);
							if (log.isDebugEnabled()) {
								log.debug("Processing all entries for Attribute:  "
										+ this.ldapReturnAttributes[a]);
							}
							//Check if name or attribute value is not null
							if(attributeValue != null && att != null) {
								NamingEnumeration items = att.getAll();
								if (items != null) {
									//Cycle through values, stop at the first match
									valueLoop:
									while (items.hasMore()) {
										String item = (String) items.next();
										if (log.isDebugEnabled()) {
											log.debug("Processing value:  " + item + "\n");
										}
										// If groups are returned by comparing against a cn=<value> attribute
										// we should parse the key-value pair(s)
										StringTokenizer st = new StringTokenizer(item,
											",");
										if (st != null) {
											// Cycle through items
											while (st.hasMoreTokens()) {
												String pair = st.nextToken();
												String[] keyValue = pair.split("=");
												// Pairs are split on =, so a component with no = or
												// with more than one is skipped.
												if (keyValue != null && keyValue.length == 2) {
													// Compare key to list of values from ldap.match.attributes to the groupByAttributeValue
													if (ldapMatchAttributes != null) {
														for (int i = 0; i < ldapMatchAttributes.length; i++) {
															if (keyValue[0]
																	.equalsIgnoreCase(ldapMatchAttributes[i])) {
																// The key comparison ignores case but the value
																// comparison does not, e.g. cn=JSmith does not match
																// jsmith.
																if (keyValue[1]
																		.equals(groupByAttributeValue)) {
																	if (!(groupList
																			.contains(attributeValue))) {
																		groupList
																				.add(attributeValue);
																	}
																	// One matching value is enough for this attribute;
																	// the labeled break leaves its value loop and moves
																	// on to the next return attribute.
																	break valueLoop;
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}						
					}
				}
			}
		} catch (NamingException e) {
			this.ldapError = parseError(e);
			throw e;
		} catch (Exception e) {
			throw e;
		}
		finally {
            try
            {
                if (ctx != null) {
                    ctx.close();
                }
            } catch (Exception e)
            {
                throw e;
            }
        }
		// Without ldap.rdns the server filter matched every group, which this hint points out.
		if((this.ldapRelativeDNs == null) && (log.isDebugEnabled())) {
			 log.debug("*****Use <ldap.rdns> property to optimize the search!\n");
		}
		return groupList;
	}

	/**
	 * Collects, without duplicates, the values of DN components whose keys are match attributes,
	 * taken from every value of the return attributes after slot 0 of each entry found. Example: a
	 * user whose memberOf holds cn=Admins,ou=Groups,dc=example yields Admins when the match
	 * attribute is cn.
	 */
	private ArrayList searchUser(String searchFilter, SearchControls sc)
			throws NamingException, Exception {
		String prefix = "searchUser():  ";
		// Get results of user search
		ArrayList userList = new ArrayList();
		try {
			NamingEnumeration results = ctx.search(this.ldapSearchBase,
					searchFilter, sc);
			// Cycle through all entries
			while (results.hasMore()) {
				SearchResult sr = (SearchResult) results.next();				
				if (log.isDebugEnabled()) {
					if(sr.isRelative()) {
						String dn = sr.getName() + "," + this.ldapSearchBase;
						log.debug("****Processing DN entry name:  " + dn);
					}
					else {
						log.debug("****Processing DN entry name:  " + sr.getName());
					}
				}
				// Get matching object's attributes
				Attributes attributes = sr.getAttributes();
				if (attributes != null) {
					// Now process remaining attributes
					if (this.ldapReturnAttributes != null) {
						for (int a = 1; a < this.ldapReturnAttributes.length; a++) {
							Attribute att = attributes
									.get(this.ldapReturnAttributes[a]);
							if (log.isDebugEnabled()) {
								log.debug("Processing all entries for Attribute:  "
										+ this.ldapReturnAttributes[a]);
							}
							//Check if attribute value is not null
							if(att != null) {
								NamingEnumeration items = att.getAll();
								if (items != null) {
									//Cycle through values
									while (items.hasMore()) {
										String item = (String) items.next();
										if (log.isDebugEnabled()) {
											log.debug("Processing value  " + item + "\n");
										}
										// Parse the key-value pair(s) of the value
										StringTokenizer st = new StringTokenizer(item,
											",");
										if (st != null) {
											// Cycle through items
											while (st.hasMoreTokens()) {
												String pair = st.nextToken();
												String[] keyValue = pair.split("=");
												if (keyValue != null && keyValue.length == 2) {
													// Collect values whose key matches one of ldap.match.attributes (a trailing '*' is ignored)
													if (ldapMatchAttributes != null) {
														for (int i = 0; i < ldapMatchAttributes.length; i++) {
															String filterValue = ldapMatchAttributes[i];															
															// A trailing * on a match attribute is dropped
															// before comparing, so cn* matches the key cn.
															if(filterValue.endsWith("*")) {
																filterValue = filterValue.substring(0, (filterValue.length() - 1));
															}
															if (keyValue[0].equalsIgnoreCase(filterValue)) {
																// The list keeps the order of first appearance, and
																// a value found in several entries or attributes is
																// added once.
																if (!(userList.contains(keyValue[1]))) {
																	userList.add(keyValue[1]);
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}						
					}
				}
			}
		} catch (NamingException e) {
			this.ldapError = parseError(e);
			throw e;
		} catch (Exception e) {
			throw e;
		}
		finally {
            try
            {
                if (ctx != null) {
                    ctx.close();
                }
            } catch (Exception e)
            {
                throw e;
            }
        }
		return userList;
	}
	
	/**
	 * Returns every value of every requested attribute of every entry found, as strings and
	 * without duplicates, in order of first appearance; no DN parsing or matching is done.
	 */
	private ArrayList searchAny(String searchFilter, SearchControls sc)
    throws NamingException, Exception {
        String prefix = "searchAny():  ";
        // Get results of search
        ArrayList resultList = new ArrayList();
        try {
            NamingEnumeration results = ctx.search(this.ldapSearchBase, searchFilter, sc);
            // Cycle through all entries
            while (results.hasMore()) {
                SearchResult sr = (SearchResult) results.next();               
                if (log.isDebugEnabled()) {
                    if(sr.isRelative()) {
                        String dn = sr.getName() + "," + this.ldapSearchBase;
                        log.debug("****Processing DN entry name:  " + dn);
                    }
                    else {
                        log.debug("****Processing DN entry name:  " + sr.getName());
                    }
                }
                // Get matching object's attributes
                Attributes attributes = sr.getAttributes();
                if (attributes != null) {
                    // Process all returned attributes
                    if (this.ldapReturnAttributes != null) {
                        // At LDAP_ANY no identifier slot is reserved, so index 0 is a configured
                        // attribute.
                        for (int a = 0; a < this.ldapReturnAttributes.length; a++) {
                            Attribute att = attributes.get(this.ldapReturnAttributes[a]);
                            if (log.isDebugEnabled()) {
                                log.debug("Processing all entries for Attribute:  "
                                        + this.ldapReturnAttributes[a]);
                            }
                            //Check if attribute value is not null
                            if(att != null) {
                                NamingEnumeration items = att.getAll();
                                if (items != null) {
                                    //Cycle through values
                                    while (items.hasMore()) {
                                        String item = (String) items.next();
                                        if (log.isDebugEnabled()) {
                                            log.debug("Processing value  " + item + "\n");
                                        }
                                        //add all values to result list
                                        if (!(resultList.contains(item))) {                                 
                                            resultList.add(item);
                                        }
                       
                                    }
                                }
                            }
                        }                       
                    }
                }
            }
        } catch (NamingException e) {
            this.ldapError = parseError(e);
            throw e;
        } catch (Exception e) {
            throw e;
        }
        finally {
            try
            {
                if (ctx != null) {
                    ctx.close();
                }
            } catch (Exception e)
            {
                throw e;
            }
        }
        return resultList;
    }
	
	/**
	 * Returns the same array setProperties walks, null terminator included.
	 */
	public String[] getPropertyNames() {
		return this.PROPERTY_NAMES;
	}
	
	/**
	 * Repeated calls with the same key add further values instead of replacing, and values persist
	 * across operations on this instance; two calls for mail give add a two-valued mail attribute.
	 */
	public void setAttribute(String key, String value) {
		if(this.attributes.containsKey(key)) {
			ArrayList values = (ArrayList) this.attributes.get(key);
			values.add(value);
			this.attributes.put(key, values);
		}
		else {
			ArrayList values = new ArrayList();
			values.add(value);
			this.attributes.put(key, values);
		}
	}
	
	/**
	 * Classes accumulate on the instance and are all sent as objectclass values by add.
	 */
	public void setClass(String objectClass) {
		this.classes.add(objectClass);		
	}

}
