package com.zendator.messaging;

import com.zendator.idsewps.attachment.EWPSAttachmentMarshaller;
import com.zendator.messaging.data.marshaller.DSIMessageMarshaller;
import com.zendator.messaging.data.marshaller.FormDataDSIMessageMarshaller;
import com.zendator.messaging.data.marshaller.LegacyByteArrayDSIMessageMarshaller;
import com.zendator.messaging.data.marshaller.SOAPMIMEDSIMessageMarshaller;
import com.zendator.messaging.data.marshaller.SerializationDSIMessageMarshaller;
import com.zendator.messaging.http.DSIHTTPMessageQueueFactory;
import com.zendator.messaging.pooled.DSIPooledMessageQueueFactory;
import com.zendator.util.DataTranslator;
import com.zendator.util.config.Configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Category;

/**
 * Static helpers that build marshallers and queue factories from configuration properties, with
 * optional pooling of queue factory and queue pairs.
 */
public class ZendatorMsgUtil
{
  //--------------------------------------------------------------------------
  // Messaging facility methods
  //--------------------------------------------------------------------------
  
  public static DSIMessageMarshaller getDefaultMarshaller()
  {
    // Creates a new marshaller on each call, of the same class that DEFAULT_MARSHALLER names.
    return new SOAPMIMEDSIMessageMarshaller();
  }

  //--------------------------------------------------------------------------
  //
  //--------------------------------------------------------------------------

  public static Properties getPropertiesForFile(String configFile)
  {
    // Never throws. An invalid configuration or any exception yields the shared DEFAULT_PROPS
    // instance itself, not a copy.
    Properties props;
    
    try
    {
      Configuration config = null;
      
      // If the configuration is not valid then return the default props
      // instance. This allows the caller to blindly call this method with 
      // a bogus file name. It can then pass another null properties object
      // to the marshaller and/or queue factory
      
      config = new Configuration(DataTranslator.formatForPaths(configFile));
      
      // An XML file is read from the DocumentClient/messaging/queue section; any other format is
      // read from the configuration root.
      if (!config.isValid())
        props = DEFAULT_PROPS;
      else
      {
        // We can now determine the context of the configuration file
        
        if (config.isFileXML())
          props = config.getPropertiesFor(CLIENT_MESSAGING_QUEUE);
        else
          props = config.getPropertiesFor(Configuration.CONFIGURATION_ROOT);
      }
    }
    catch (Exception e)
    {
      // Do not rethrow the exception; just return the default properties instead
      props = DEFAULT_PROPS;
    }
    
    return props;
  }
  
  //--------------------------------------------------------------------------
  //
  //--------------------------------------------------------------------------

  /**
   * Returns an array of DSIMessageMarshallers for the Class names specified.
   */
  public static DSIMessageMarshaller[] getMarshallersForClassNames(String names[])
  {
    // First, see if we have any classes
    DSIMessageMarshaller[] marshallers;
    List list = new ArrayList();
    
    // Null or empty names go straight to the default set.
    if (names != null && names.length > 0)
    {
      // Loop through each name and attempt to load a Marshaller from it
      DSIMessageMarshaller marshaller;

      for (int i = 0; i < names.length; i++)
      {
        marshaller = null;
        
        try
        {
          marshaller = ZendatorMsgUtil.getMarshallerFor(names[i]);
        }
        catch (Exception ex)
        {
          // A name that fails to load is skipped with a warning; the remaining names still count.
          if (_cat != null)
            _cat.warn("Problem making DSI Message Marshaller for " + names[i], ex);

          marshaller = null;
        }
        
        // A class that loads but is not a DSIMessageMarshaller also gives null and is dropped
        // here.
        if (marshaller != null)
          list.add(marshaller);
      }
    }
    
    // Now, see if we've got any marshallers. If we do, return that array or else 
    // the default marshallers

    if (list.size() > 0)
      marshallers = (DSIMessageMarshaller[]) list.toArray(MARSHALLER_TEMPLATE);
    else
    {
      // Default marshallers, in order of preference
      marshallers = new DSIMessageMarshaller[5];
      
      // Used only when no configured name produced a marshaller. The order here is the order of
      // preference.
      marshallers[0] = new EWPSAttachmentMarshaller();
      marshallers[1] = new SOAPMIMEDSIMessageMarshaller();
      marshallers[2] = new FormDataDSIMessageMarshaller();
      marshallers[3] = new SerializationDSIMessageMarshaller();
      marshallers[4] = new LegacyByteArrayDSIMessageMarshaller();
    }

    // Finally, return the marshaller array
    return marshallers;
  }
  
  /**
   * Returns a Marshaller for the file specified
   */
  public static DSIMessageMarshaller getMarshallerForFile(String configFile) 
    throws Exception
  {
    DSIMessageMarshaller marshaller = null;
    
    try
    {
      marshaller = getMarshallerFor(getPropertiesForFile(configFile));
      if (marshaller != null && _cat != null)
        _cat.debug("Marshaller for '" + 
          configFile + "' is " + marshaller.getClass().getName());
    }
    catch (Exception ex)
    {
      // With a logger, the error is logged and null is returned. Without one, the exception
      // reaches the caller.
      marshaller = null;
      
      // Without a logger, rethrow the exception; otherwise log it and return null
      
      if (_cat == null)
        throw ex;
      else
        _cat.error("Problem creating marshaller for '" + configFile + "'", ex);
    }
    
    return marshaller;
  }

  public static DSIMessageMarshaller getMarshallerFor(Properties props) 
    throws ClassNotFoundException, IllegalAccessException, InstantiationException
  {
    DSIMessageMarshaller marshaller = null;

    // Null props fall back to DEFAULT_PROPS, so marshaller.class defaults to DEFAULT_MARSHALLER.
    if (props == null)
      props = DEFAULT_PROPS;
    
    marshaller = 
      getMarshallerFor(props.getProperty("marshaller.class", 
        DEFAULT_MARSHALLER));
    
    return marshaller;
  }
  
  public static DSIMessageMarshaller getMarshallerFor(String name) 
    throws ClassNotFoundException, IllegalAccessException, InstantiationException
  {
    // The class needs an accessible no-argument constructor, and a null name throws. A
    // non-marshaller class gives null rather than an exception, and is not initialised or made.
    Class marshallerClass = Class.forName(name, false, ZendatorMsgUtil.class.getClassLoader());
    Object marshallerObj = DSIMessageMarshaller.class.isAssignableFrom(marshallerClass) ? marshallerClass.newInstance() : null;
    
    if (marshallerObj instanceof DSIMessageMarshaller)
      return (DSIMessageMarshaller) marshallerObj;
    else
      return null;
  }
  
  //--------------------------------------------------------------------------
  //
  //--------------------------------------------------------------------------

  /**
   * Returns a new queue factory of the default type.
   * @return a new queue factory of the default type.
   * @exception Exception exception in establishing connection
   * @see #getQueueFactoryForFile
   * @see #getDefaultMarshaller
   * @see com.zendator.messaging.DSIMessageQueueFactory
   */
  public static DSIMessageQueueFactory getDefaultQueueFactory()
    throws Exception
  {
    return new DSIHTTPMessageQueueFactory();
  }

  /**
   * Creates a message queue factory from the given configuration file.
   * @param configFile name of the configuration file to use, or null for default
   * @return the queue factory with the settings from the file.
   * @exception Exception exception in establishing connection
   * @see #getQueueFactory
   * @see #getDefaultQueueFactory
   * @see com.zendator.messaging.DSIMessageQueueFactory
   */
  public static DSIMessageQueueFactory getQueueFactoryForFile(String configFile)
    throws Exception
  {
    DSIMessageQueueFactory qFact = null;
    
    try
    {
      qFact = getQueueFactory(getPropertiesForFile(configFile));
      if (qFact != null && _cat != null)
        _cat.debug("Queue factory for '" + 
          configFile + "' is " + qFact.getClass().getName());
    }
    catch (Exception ex)
    {
      qFact = null;
      
      // Without a logger, rethrow the exception; otherwise log it and return null
      
      if (_cat == null)
        throw ex;
      else
        _cat.error("Problem creating Queue factory for '" + configFile + "'", ex);
    }
    
    return qFact;
  }
  
  /**
   * Creates a message queue factory based on the configuration properties
   * that are appropriate for this queue factory. There is an optional 
   * mechanism for storing message factories in Apache Commons Pool
   * instance pools.
   * @param props configuration properties
   * @return a new message queue factory with the given settings.
   * @exception Exception exception in establishing connection
   * @see com.zendator.messaging.http.DSIHTTPMessageQueueFactory
   */
  public static DSIMessageQueueFactory getQueueFactory(Properties props)
    throws Exception
  {
    DSIMessageQueueFactory qFact = null;
    
    if (props == null)
      props = DEFAULT_PROPS;
  
    // pooling.enabled defaults to "N", so pooling is off unless configured.
    if (!DataTranslator.getBooleanForIniString(
      props.getProperty("pooling.enabled", "N"), false))
    {
      qFact = internalGetQueueFactory(props);
    }
    else
      qFact = internalGetPooledQueueFactory(props);
    
    return qFact;
  }
  
  /**
   * Closes pooled connections associated with the specified properties
   * instance.
   * @param props configuration properties
   * @exception Exception exception in closing connections
   */
  public static void closePooledConnections(Properties props)
    throws Exception
  {
    PoolsValue poolValues;
    
    synchronized (_poolsLock)
    {
      // The lookup matches any Properties with equal contents, not only the same object.
      poolValues = (PoolsValue) _pools.get(props);
      if (poolValues != null)
      {
        ((ObjectPool) poolValues._inputPool).close();
        ((ObjectPool) poolValues._outputPool).close();
        // Removing the entry lets the next pooled getQueueFactory call with equal properties build
        // fresh pools.
        _pools.remove(props);
      }
    }
  }
  
  /**
   * @param props configuration properties
   */
  private static DSIMessageQueueFactory internalGetPooledQueueFactory(Properties props)
    throws Exception
  {
    int inputPoolSize;
    int outputPoolSize;
    PoolsValue poolValues;
    
    // Both sizes default to 10, and they only matter when the pools for these properties are first
    // created.
    inputPoolSize = DataTranslator.getIntForIniString(
      props.getProperty("pooling.input.pool.size"), INPUT_POOL_DEFAULT_SIZE);
    outputPoolSize = DataTranslator.getIntForIniString(
      props.getProperty("pooling.output.pool.size"), OUTPUT_POOL_DEFAULT_SIZE);
    
    // Get a pair of pools that relate back to the properties instance.
    // This code uses a synchronize block so only one thread will create
    // the pair of pools
    
    poolValues = null;
    
    synchronized (_poolsLock)
    {
      // Properties compares and hashes by content. Changing props after this call changes its key,
      // and the stored pools are no longer found through it.
      poolValues = (PoolsValue) _pools.get(props);
      if (poolValues == null)
      {
        poolValues = new PoolsValue();
        GenericObjectPool pool;
        
        // Create the input pool the first time it is needed
        pool = new GenericObjectPool(new QFQPoolableObjectFactory(props,
          DSIMessageQueueFactory.INPUTQUEUE));
        pool.setMaxActive(inputPoolSize);
        // A negative value sets no limit on idle objects.
        pool.setMaxIdle(-1);
        // Idle pairs become eligible for eviction after 30 s, and the evictor runs every 15 s.
        pool.setMinEvictableIdleTimeMillis(30000);
        pool.setTimeBetweenEvictionRunsMillis(15000);
        poolValues._inputPool = pool;
        
        // Create the output pool the first time it is needed
        pool = new GenericObjectPool(new QFQPoolableObjectFactory(props,
          DSIMessageQueueFactory.OUTPUTQUEUE));
        pool.setMaxActive(outputPoolSize);
        pool.setMaxIdle(-1);
        pool.setMinEvictableIdleTimeMillis(30000);
        pool.setTimeBetweenEvictionRunsMillis(15000);
        poolValues._outputPool = pool;
        
        _pools.put(props, poolValues);
      }
    }
    
    // Each call returns a new wrapper, but all wrappers for equal properties share these two
    // pools.
    return new DSIPooledMessageQueueFactory((ObjectPool) poolValues._inputPool,
      (ObjectPool) poolValues._outputPool);
  }
  
  /**
   * @param props configuration properties
   */
  static DSIMessageQueueFactory internalGetQueueFactory(Properties props)
    throws Exception
  {
    Class qfc;
    Object qfo;
    DSIMessageQueueFactory qFact = null;

    if (props == null)
      props = DEFAULT_PROPS;
    
    // Build the queue factory object
    
    Thread.currentThread().setContextClassLoader(ZendatorMsgUtil.class.getClassLoader());
    // The context class loader set just above stays on the calling thread after return.
    // queuefactory.class defaults to the HTTP factory.
    qfc = Class.forName(props.getProperty("queuefactory.class", 
      DEFAULT_QUEUE_FACTORY));
    qfo = qfc.newInstance();
    
    // Initialize it with the actual configuration
    
    if (qfo instanceof DSIMessageQueueFactory)
    {
      qFact = (DSIMessageQueueFactory) qfo;
      // The factory gets the same props that chose its class.
      qFact.setProperties(props);
    }
    else
      throw new Exception("Object of Class " + qfc.getName() + " not a " + 
        "DSIMessageQueueFactory");
    
    return qFact;
  }
  
  /**
   * Fields are typed Object and cast to ObjectPool where used.
   */
  private static class PoolsValue
  {
    public Object _inputPool;
    public Object _outputPool;
  }
  
  // Instantiate this once
  private static final Properties DEFAULT_PROPS = new Properties();
  
  // Marshallers
  public static final String DEFAULT_MARSHALLER = 
    "com.zendator.messaging.data.marshaller.SOAPMIMEDSIMessageMarshaller"; 
  
  // Queue factories
  public static final String DEFAULT_QUEUE_FACTORY = 
    "com.zendator.messaging.http.DSIHTTPMessageQueueFactory";
  
  // Queue properties
  private static final String[] CLIENT_MESSAGING_QUEUE = new String[] { 
      "DocumentClient", "messaging", "queue" };
  
  // Default sizes for the pooled queue factories
  private static final int INPUT_POOL_DEFAULT_SIZE = 10;
  
  private static final int OUTPUT_POOL_DEFAULT_SIZE = 10;
  
  private static final DSIMessageMarshaller[] MARSHALLER_TEMPLATE = new DSIMessageMarshaller[0];
  
  // Maps properties to their pairs of pooled queue factory/queue objects
  private static Map _pools = new HashMap();
  
  // Used to synchronize the instantiation of the pools
  private static Object _poolsLock = new Object();
  
  // Logger for this module
  private static Category _cat;
  
  /**
   * A null _cat changes behavior elsewhere: getMarshallerForFile and getQueueFactoryForFile then
   * rethrow instead of logging.
   */
  static 
  {
    try
    {
      _cat = Category.getInstance(ZendatorMsgUtil.class.getName());
    }
    catch (Throwable t)
    {
      _cat = null;
    }
  }
}
