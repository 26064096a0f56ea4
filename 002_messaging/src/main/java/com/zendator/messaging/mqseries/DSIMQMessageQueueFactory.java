package com.zendator.messaging.mqseries;

import com.zendator.messaging.DSIAbstractMessageQueueFactory;
import com.zendator.messaging.DSIMessageQueue;
import com.zendator.messaging.DSIMessageQueueFactory;
import com.zendator.messaging.DSIMsgException;
import com.zendator.util.DataTranslator;
import com.zendator.util.GlobalVarStorage;
import com.zendator.util.Util;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQExternalSecurityExit;
import com.ibm.mq.MQSecurityExit;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

/**
 *	This class is used to get an instance of a
 *	com.zendator.messaging.mqseries.DSIMQMessageQueue
 */
public class DSIMQMessageQueueFactory extends DSIAbstractMessageQueueFactory implements DSIMessageQueueFactory
{
	/**
	 * Must equal the length of cipherPairs (10 pairs, 20 entries), because getCipherSuite stops
	 * its scan by this count. Adding a pair means raising it too.
	 */
	private static final int MAX_CIPHER_ELEMENTS = 20;
	/**
	 * Flat table of pairs. Each even index holds an MQ CipherSpec name, and the entry after it is
	 * the cipher suite name that getCipherSuite returns for it.
	 */
	private static final String[] cipherPairs = { 
		"DES_SHA_EXPORT",	"SSL_RSA_WITH_DES_CBC_SHA",
		"DES_SHA_EXPORT1024",	"SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA *",
		"NULL_MD5",	"SSL_RSA_WITH_NULL_MD5",
		"NULL_SHA",	"SSL_RSA_WITH_NULL_SHA",
		"RC2_MD5_EXPORT",	"SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5",
		"RC4_56_SHA_EXPORT1024", "SSL_RSA_EXPORT1024_WITH_RC4_56_SHA *",
		"RC4_MD5_US",	"SSL_RSA_WITH_RC4_128_MD5",
		"RC4_MD5_EXPORT",	"SSL_RSA_EXPORT_WITH_RC4_40_MD5",
		"RC4_SHA_US",	"SSL_RSA_WITH_RC4_128_SHA",
		"TRIPLE_DES_SHA_US",	"SSL_RSA_WITH_3DES_EDE_CBC_SHA"
	};

	/**
	 * Key under which the SSL settings are shared through GlobalVarStorage. It must match
	 * DSIMQSSLSocketFactory.MQ_SSL_PROPERTIES.
	 */
	private static final String MQ_SSL_PROPERTIES = "MQ.SSL.PROPERTIES";
	/**
	 * The mq.ssl.* key and trust store settings are published only when this class is the
	 * configured socket factory.
	 */
	private static final String DEFAULT_CUSTOM_SOCKET_FACTORY_CLASS = 	"com.zendator.messaging.mqseries.DSIMQSSLSocketFactory";
    /** MQSeries debug category name */
    public static final String MQSERIES_DEBUG = "mqseries.debug";
	
	
	protected Properties 			_props;
	/**
	 * Guards the assignment of _props in setProperties.
	 */
	protected final Object		    _propsLock 	= new Object();
	/**
	 * Static, so init runs one at a time across all factories. init changes JVM-wide state:
	 * bDebug, javax.net.debug, MQEnvironment tracing and MQException.log.
	 */
	protected static final Object 	lock 	= new Object();
	protected static Logger	log		= Logger.getLogger(MQSERIES_DEBUG);
	/** The connection descriptor used to call the message queue.     */
	protected Hashtable qm_props	= new Hashtable();
	protected static boolean bDebug = false;

	//===========================================
    // PUBLIC METHODS
    //===========================================

	/**
	 *  setProperties - initializes the Message Queue Factory with the
	 *  queue properties.  These properties may contain MQSeries
	 *  specific information or they may contain information needed by
	 *  this factory.
	 *
	 *  @param props a property object containing information needed
	 *  by the factory
	 */
    public void setProperties(Properties props)
        throws DSIMsgException
    {
		// _props must be set before init, because init reads the socket factory and tracing keys
		// from _props rather than props. The stored copy is a clone, so later edits to the
		// caller's object are not seen.
		synchronized(_propsLock)
		{
			//copy and store properties
			_props = (Properties)props.clone();
		}
		init(props);
    }

	/**
	 * Fills qm_props from the mq.* keys and sets the JVM-wide debug, tracing and exception
	 * logging. qm_props is never cleared, so a key missing on a later call leaves the earlier
	 * entry in place.
	 */
	protected void init(Properties props)
	{
		boolean externalExitAvailable = false;
		try
		{
			// Probing with Throwable also catches linkage errors from MQ jars without this class.
			// In that case external exits are skipped below.
			Class.forName("com.ibm.mq.MQExternalSecurityExit");
			externalExitAvailable = true;
		}
		catch(Throwable t)
		{
			// external security exits are not available in this MQ jar
		}
		
		//if debugging, print out all of the keys/values for the message queue properties.
		if(log.isDebugEnabled())
		{
			log.debug("**********MQ properties**************");
			// Sorted keys give a stable log order. Only mq.* keys and marshaller.class are shown.
			TreeSet ts = new TreeSet(props.keySet());
			Iterator itr = Collections.synchronizedSortedSet(ts).iterator();
			while(itr.hasNext())
			{
				String key = (String)itr.next();
				if(key.startsWith("mq.") || key.equals("marshaller.class"))
				{
					// passwords are not written to the log
					String temp = key.endsWith(".pwd") ? "****" : props.getProperty(key);
					log.debug(key+"=<"+temp+">");
				}
			}	
			log.debug("***************************************\n");
		}
		
		synchronized(lock)
		{
			try
			{
				// bDebug is static, so the factory initialized last decides it for all. Turning it
				// on also sets javax.net.debug for the whole JVM.
				bDebug = DataTranslator.getBooleanForIniString(props.getProperty("mq.ssl.debug"),false);
				//if debugging then turn on Java SSL debugging
				if (bDebug)
					System.setProperty("javax.net.debug", "ssl,record,plaintext,handshake,verbose,keymanager,trustmanager");
			
			//************************************
			// The first step is to set up the MQSeries Environment
			//************************************
				// Environment properties
				String temp = props.getProperty("mq.tcpip.host");
				if (temp != null)
					qm_props.put("hostname", temp);
				
				temp = props.getProperty("mq.tcpip.port");
				// 1414 is passed as the default port.
				int port = DataTranslator.getIntForIniString(temp, 1414);
				// Unlike hostname and channel, port is always put into qm_props.
				qm_props.put("port", new Integer(port));

				temp = props.getProperty("mq.queue.channel");
				if (temp != null)
					qm_props.put("channel", temp);

				// map the MQ CipherSpec name to the SSL cipher suite
				temp = props.getProperty("mq.ssl.cipherspec");
				if (temp != null)
				{
					// The match ignores case, so "rc4_sha_us" gives SSL_RSA_WITH_RC4_128_SHA. An
					// unknown name gives null, and no cipher suite is stored.
					temp = getCipherSuite(temp);
					if (temp != null)
						qm_props.put("SSL Cipher Suite",temp);
				}

				temp = props.getProperty("mq.ssl.peername");
				if(temp != null)
					qm_props.put("SSL Peer Name",temp);

				// Set up a Custom Security Exit instance
				String exitClassName = props.getProperty("mq.customsecurityexit.classname");
				// Set User data before calling getCustomExit()
				String exitUserData = props.getProperty("mq.customsecurityexit.userdata");
				// getCustomExit returns null on any failure, so a bad class name only logs a
				// warning.
				Object maybeExit = getCustomExit(props,exitClassName,exitUserData,MQSecurityExit.class);
				if(maybeExit != null)
					qm_props.put("securityExit", (MQSecurityExit)maybeExit);

				// Set up an External Security Exit instance
				String extLibName = props.getProperty("mq.externalsecurityexit.libraryname");
				String extFuncName = props.getProperty("mq.externalsecurityexit.functionname");
				// Set User data before calling constructor
				exitUserData = props.getProperty("mq.externalsecurityexit.userdata");
				// Both exits use the "securityExit" key. An external exit that builds without
				// error replaces the custom exit set above.
				if(externalExitAvailable)
				{
					// The library and function names are both required. User data may be null.
					if((extLibName != null) && (extFuncName != null))
					{
						try
						{
							qm_props.put("securityExit",new MQExternalSecurityExit(extLibName,extFuncName,exitUserData));
						}
						catch(Throwable x)
						{
							log.warn("Problem trying to make external security exit "+
									 extLibName+"("+extFuncName+"), ",x);
						}
					}
				}

				// Set up an SSL Socket Factory instance
				String sslSocketFactoryClassName = 
				_props.getProperty("mq.ssl.socketFactory.class");
				if (sslSocketFactoryClassName != null)
				{
					SSLSocketFactory sf = null;
					
					// default properties, can be overidden by the caller...
					if ((sslSocketFactoryClassName.equalsIgnoreCase(DEFAULT_CUSTOM_SOCKET_FACTORY_CLASS)) && (GlobalVarStorage.getStorage().getGlobalVarFor(MQ_SSL_PROPERTIES)==null))
					{
						//build the SSL properties for the socket factory
						Properties sslProps = new Properties();
						 // Only the first configuration publishes SSL properties; once
						 // MQ_SSL_PROPERTIES exists, the stored set is kept. Keys are renamed to
						 // the names the socket factory reads, e.g. mq.ssl.keystore.pwd becomes
						 // key.store.pwd.
						 temp = _props.getProperty("mq.ssl.protocol");
						if (temp != null)
							sslProps.put("ssl.protocol",temp);

						temp = _props.getProperty("mq.ssl.keystore");
						if (temp != null)
							sslProps.put("key.store",temp);

						temp = _props.getProperty("mq.ssl.keystore.type");
						if (temp != null)
							sslProps.put("key.store.type",temp);

						temp = _props.getProperty("mq.ssl.keystore.manager.type");
						if (temp != null)
							sslProps.put("key.store.manager.type",temp);

						temp = _props.getProperty("mq.ssl.keystore.pwd");
						if (temp != null)
							sslProps.put("key.store.pwd",temp);

						temp = _props.getProperty("mq.ssl.truststore");
						if (temp != null)
							sslProps.put("trust.store",temp);

						temp = _props.getProperty("mq.ssl.truststore.type");
						if (temp != null)
							sslProps.put("trust.store.type",temp);

						temp = _props.getProperty("mq.ssl.truststore.manager.type");
						if (temp != null)
							sslProps.put("trust.store.manager.type",temp);

						temp = _props.getProperty("mq.ssl.truststore.pwd");
						if (temp != null)
							sslProps.put("trust.store.pwd",temp);
						
						// Global for the JVM, so every DSIMQSSLSocketFactory instance reads this
						// one set.
						GlobalVarStorage.getStorage().createGlobalVarFor(MQ_SSL_PROPERTIES,sslProps);
					}
									
					// The class is created after the properties are published, because the default
					// factory's constructor reads them from GlobalVarStorage.
					try
					{
						// Needs a public no-argument constructor. Loaded by this class's loader, not
						// the context class loader that security exits use; another type is not made.
						sf = Class.forName(sslSocketFactoryClassName, false, DSIMQMessageQueueFactory.class.getClassLoader())
							.asSubclass(SSLSocketFactory.class).newInstance();
					}
					catch (InstantiationException instEx)
					{
						logError(log,Util.stackTrace(instEx));
					}
					catch (IllegalAccessException illaccEx)
					{
						logError(log,Util.stackTrace(illaccEx));
					}
					catch (ClassNotFoundException | ClassCastException classnotEx)
					{
						logError(log,Util.stackTrace(classnotEx));
					}

					if (sf != null)
						qm_props.put("SSL Socket Factory",sf);
				}
							
			}
			catch (NoSuchFieldError nsf)
			{  // MQSeries jar in the CLASSPATH lacks the needed fields
			}
		    // This runs outside the try, so tracing is still set after a NoSuchFieldError. A level
		    // of 0 disables MQ tracing; any other value is passed as the trace level.
		    int tracing = DataTranslator.getIntForIniString(_props.getProperty("mqseries.tracing"), 0);
		    if (tracing == 0)
				MQEnvironment.disableTracing();
		    else 
		    {       
				String traceFile = _props.getProperty("mqseries.tracing.log");
				if (traceFile != null)
				{
					try
					{
						MQEnvironment.enableTracing(tracing,new FileOutputStream(traceFile));
					}
					catch(IOException ioe)
					{
						// If the log file cannot be opened, tracing is enabled without it.
						MQEnvironment.enableTracing(tracing);
					}
				}
				else
					MQEnvironment.enableTracing(tracing);
		    }
		  
		   	// When this setting is off, MQException.log is cleared for the whole JVM, not just for
		   	// this factory.
		   	boolean exception = DataTranslator.getBooleanForIniString(_props.getProperty("mqseries.exception.logging"),false);
	    	if(!exception)
	    		MQException.log = null;
		}
	}

	/**
	 * Loads className with the context class loader. With user data it prefers the String
	 * constructor; otherwise it prefers the no-argument one and passes "" to a String-only class.
	 * Returns null when className is null, when loading or construction fails, or when the
	 * instance is not an exitClass.
	 */
	protected Object getCustomExit(Properties props, String className, String userData, Class exitClass)
	{
		Object returnExit = null;

		// First figure out if the class exists
		if(className != null)
		{
			Class classObject = null;
			Constructor con = null;

			try
			{
				// Load the class
				classObject = Thread.currentThread()
					.getContextClassLoader().loadClass(className).asSubclass(exitClass);
			}
			catch(Throwable t)
			{
				log.warn("Problem loading class '"+className+"', ",t);
					// Settle for classObject = null
			}

			if(classObject != null)
			{
				// Figure out what constructors it has
				boolean hasEmptyConstructor = false;
				boolean hasStringConstructor = false;

				try
				{
					classObject.getConstructor();
					hasEmptyConstructor = true;
					log.debug("Class '"+classObject.getName()+"' has a no-argument constructor.");
				}
				catch(Throwable t)
				{
					log.debug("Class '"+classObject.getName()+"' does not have a no-argument constructor.");
				}

				try
				{
					con = classObject.getConstructor(new Class[]{String.class});
					hasStringConstructor = true;
					log.debug("Class '"+classObject.getName()+"' has a String constructor");
				}
				catch(Throwable t)
				{
					log.debug("Class '"+classObject.getName()+"' does not have a String constructor");
				}

				if(hasEmptyConstructor || hasStringConstructor)
				{
					try
					{
						// Now make the object
						if(userData != null)
						{
							if(hasStringConstructor)
								returnExit = con.newInstance(new Object[]{userData});
							else if(hasEmptyConstructor)
							{
								log.warn("Class '"+classObject.getName()+"' has no String constructor, ignoring user data.");
								returnExit = classObject.newInstance();
							}
						}
						else
						{
							// no user data
							if(hasEmptyConstructor)
								returnExit = classObject.newInstance();
							else if(hasStringConstructor)
							{
								log.debug("Class '"+classObject.getName()+"' only has String constructor, using empty string.");
								returnExit = con.newInstance(new Object[]{""});
							}
						}
					}
					catch(Throwable t)
					{
						// Settle for returnExit = null
						log.warn("Problem instantiating instance of class '"+classObject.getName()+"', ",t);
						returnExit = null;
					}
				}
				else
				{
					log.warn("Class '"+classObject.getName()+"' does not have appropriate constructors.");
				}

				if(returnExit != null)
				{
					// A class of another type was already refused when it was loaded.
					if(exitClass.isInstance(returnExit))
						log.debug("Created instance of '"+className+"' as "+exitClass.getName());
					else
					{
						log.warn("Instance of class '"+classObject.getName()+
								 "' is not of type "+exitClass.getName());
						returnExit = null;
					}
				}
			}
		}

		return returnExit;
	}

	//===========================================
    // DSIMessageQueueFactory METHODS
    //===========================================
	/**
	 *		@param index The DSI assigned index of the queue
	 *      @return A new message queue
	 *		@throws DSIMsgException if the message queue cannot be created
	 */
	public DSIMessageQueue createMessageQueue(int index)
        throws DSIMsgException
    {
	  	if(log.isDebugEnabled()) log.debug("createMessageQueue - ("+String.valueOf(index)+")");
        // Each queue gets the stored copy of the properties and a reference back to this factory.
        return(new DSIMQMessageQueue(index, _props,this));
    }

 	/**
	 *  The message queues will be removed when they receive a
	 *  ZENDATOR-QUEUE-MAINTENANCE message.  This method will try to
	 *  remove the extra input and output queues.
     */

	public void maintain()
		throws DSIMsgException
	{
		// A missing queue name key passes null to maintainQueue.
		maintainQueue((String)_props.get("mq.inputqueue.name"));
		maintainQueue((String)_props.get("mq.outputqueue.name"));
	}

	private void maintainQueue(String name)
		throws DSIMsgException
	{
		DSIMQMessageQueue mq = null;
			mq = new DSIMQMessageQueue(1 , _props,name,this);

		try
		{
			// An InterruptedException is ignored so the queue below is still closed.
			mq.getMessage("ZENDATOR-QUEUE-MAINTENANCE",-1,1);
		}
		catch(InterruptedException ie)
		{
		}
		mq.close();
	}

    /**
     *  close - closes the message queue factory.
     */
	public void close()
	{
		// nothing to release
	}

	public static String getCipherSuite(String name)
	{
		String temp = null;
		// Steps over the even (name) indices 0 to 18 and compares ignoring case. Returns null when
		// nothing matches; name must not be null.
		for(int i = 0;i < (MAX_CIPHER_ELEMENTS - 1);)
		{
			if(name.equalsIgnoreCase(cipherPairs[i]))
			{
				temp = cipherPairs[i+1];
				break;
			}
			i+=2;
		}
		return temp;
	}

    public String getType()
    {
        return(DSIMQMessageQueueFactory.class.getName());
    }

	public Hashtable getProperties()
	{	//return a clone of the connectdescriptor

		// A shallow copy: callers can add or remove keys without touching qm_props, but the exit
		// and socket factory objects are shared.
		return (Hashtable)qm_props.clone();
	}
}
