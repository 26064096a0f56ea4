/*
 * Builds and hands out the sockets used by DSIHTTPMessageQueue. setProperties must run first: it
 * copies the properties, parses http.url into host, port and path, sets the SSL flag, and sizes a
 * pool of reusable local ports. getSocket lazily builds a plain or SSL socket factory and opens a
 * connection, and putSocket returns the socket's local port to the pool before closing it. The
 * synchronized map from getMap holds sockets keyed by message ID, so one queue can send a request
 * and another can read its reply.
 */
package com.zendator.messaging.http;

import com.zendator.messaging.DSIAbstractMessageQueueFactory;
import com.zendator.messaging.DSIMessageQueue;
import com.zendator.messaging.DSIMessageQueueFactory;
import com.zendator.messaging.DSIMsgException;
import com.zendator.util.DataTranslator;
import com.zendator.util.IntFIFO;

import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

public class DSIHTTPMessageQueueFactory extends DSIAbstractMessageQueueFactory implements DSIMessageQueueFactory
{

    private final static String PLAIN_URL = "http://";
    private final static String SSL_URL = "https://";

    protected final static int DEFAULT_POOLSIZE = 10;

    protected Properties _props;
    protected Object _propsLock = new Object();

    /**
     * Counts only sockets opened before the pool takes over; getSocket compares it with
     * _reusePortCount.
     */
    protected int _socketsCreated;
    protected int _reusePortCount;
    /**
     * Holds local port numbers freed by putSocket; stays null when http.reuse.ports is 0.
     */
    protected IntFIFO _pool;
    protected String _ipAddress;
    protected int _port;
    protected String _urlText;
    private boolean _isUsingSsl;

    protected SocketFactory _socketFactory;
    protected SSLContext _sslContext;

    protected boolean _isValid = true;
    /**
     * Wrapped with Collections.synchronizedMap so several queues on different threads can share
     * it.
     */
    protected Map _connections = Collections.synchronizedMap(new HashMap());

    /**
     * Name of the logger used by the HTTP messaging classes.
     */
    public static String HTTP_DEBUG = "http.debug";

    private static Logger log = Logger.getLogger(HTTP_DEBUG);


    /**
     * setProperties
     */
    public void setProperties(Properties properties) throws DSIMsgException
    {
        synchronized (_propsLock)
        {
            // The clone keeps later changes to the caller's Properties from reaching this factory
            // or the queues it creates.
            _props = (Properties)properties.clone();
        }

        if (log.isDebugEnabled())
        {
           // Plop out our properties.
           log.debug("********HTTP properties**************");
           TreeSet set = new TreeSet(_props.keySet());
           SortedSet _ssTemp = Collections.synchronizedSortedSet(set);
           Iterator iter = _ssTemp.iterator();
           while (iter.hasNext())
           {
               String key = (String)iter.next();

               // Only http.*, https.* and marshaller.class keys are logged.
               if (!key.startsWith("http.") && !key.startsWith("https.") && !key.equals("marshaller.class"))
               {
                   continue;
               }

               String value = _props.getProperty(key);
               log.debug(key + "=<" + value + ">");
           }
           log.debug("***************************************\n");
        }

        // Defaults to 10 when http.reuse.ports is absent or unparsable; 0 turns the port pool off.
        _reusePortCount = DataTranslator.getIntForIniString(_props.getProperty("http.reuse.ports"), DEFAULT_POOLSIZE);
        if (_reusePortCount > 0)
        {
            this._pool = new IntFIFO(_reusePortCount);
        }

        _socketsCreated = 0;

        String http = _props.getProperty("http.url", "http://localhost:49152");

        String[] socketArgs = parseURLText(http);

        if (log.isDebugEnabled() && socketArgs.length > 0)
        {
            log.debug("socketArgs[0]="+socketArgs[0]);
            log.debug("socketArgs[1]="+socketArgs[1]);
        }


        if (socketArgs.length == 0)
        {
            this._isValid = false;
        }
        else
        {
            this._ipAddress = socketArgs[0];
        	// Falls back to 49152 when the port text can't be parsed.
        	this._port = DataTranslator.getIntForIniString(socketArgs[1], 49152);
            _urlText = socketArgs[2];

            if (log.isDebugEnabled())
            {
                log.debug("IP address=<"+ _ipAddress +">");
                log.debug("Port=<"+ _port +">");
            }
        }

        // Seconds each socket lingers on close, 30 by default; getSocket applies it.
        _lingerInterval = DataTranslator.getIntForIniString(_props.getProperty("LingerOnCloseSeconds"), 30);
    }

    /**
     * Get and set a new DSIQueue.
     * @return
     */
    public DSIMessageQueue createMessageQueue(int queue)
    {
        if (log.isDebugEnabled())
        {
           log.debug("createMessageQueue - (" + String.valueOf(queue)+ ")");
        }
        // Each queue gets this factory and the current properties, which its constructor clones
        // again.
        return new DSIHTTPMessageQueue(this, queue, _props);
    }

    /**
     * Close the message queue factory.
     */
    public void close()
    {
        //Do nothing.   HTTP clients are stateless.
    }

    private int _lingerInterval;

    /**
     * getSocketFactory
     * @return
     * @throws java.lang.Exception
     */
    private SocketFactory getSocketFactory() throws Exception
    {
	    // Built once and cached, and it relies on _isUsingSsl, which parseURLText sets during
	    // setProperties.
	    if (_socketFactory == null)
	    {
            if (_isUsingSsl)
            {
                // https.enable.checking defaults to true.
                boolean isEnableValidation = DataTranslator.getBooleanForIniString(_props.getProperty("https.enable.checking"),true);
                _sslContext = SSLContext.getInstance( "SSL" );

                if (isEnableValidation)
                {
                	// Null arguments make the SSL context use the JSSE default key and trust
                	// managers.
                	_sslContext.init( null, null, null );
                }
                else
                {
                	// With checking off, DisableTrustManager's check methods return without
                	// throwing, so any server certificate chain is accepted.
                	_sslContext.init( null,
                					  new TrustManager [] { new DisableTrustManager() },
                					  null  );
                }
                _socketFactory = _sslContext.getSocketFactory();
            }
            else
            {
            	_socketFactory = SocketFactory.getDefault();
            }
        }

        return _socketFactory;
    }

    /**
     * getSocket
     * @return
     * @throws java.lang.Exception
     */
    Socket getSocket() throws Exception
    {
        SocketFactory sf = getSocketFactory();

        Socket socket = null;
        // Example with the default count of 10: the first ten calls open sockets on system-chosen
        // local ports and bump the counter, and the eleventh and later calls take a port that
        // putSocket has released.
        if (_reusePortCount == 0 || _socketsCreated < _reusePortCount)
        {
            try
            {
                socket = sf.createSocket(_ipAddress, _port);
                socket.setTcpNoDelay(true);
                _socketsCreated++;
            }
            catch (Exception e)
            {
                throw e;
            }
        }
        else
        {
            // A result of Integer.MIN_VALUE is treated as no free port, and the socket then binds
            // to a system-chosen port.
            int freeport = this._pool.remove(50L);
            try
            {
                if (freeport != Integer.MIN_VALUE)
                {
                    // Binds the local end to the reused port on the local host's address.
                    socket = sf.createSocket(_ipAddress, _port, InetAddress.getLocalHost(), freeport);
                }
                else
                {
                    socket = sf.createSocket(_ipAddress, _port);
                }
                socket.setTcpNoDelay(true);
            }
            catch (Exception e)
            {
                throw e;
            }
        }
        // Applies to sockets from both branches.
        socket.setSoLinger(true, _lingerInterval);
        return socket;
    }

    /**
     * isUsingSsl
     * @return
     */
    boolean isIsUsingSsl()
    {
        return _isUsingSsl;
    }

    /**
     * @param socket
     */
    void putSocket(Socket socket) throws InterruptedException
    {
        // Runs before the close, so the port number is still read from the open socket.
        if (this._pool != null)
        {
            this._pool.add(socket.getLocalPort(), 50L);
        }

        try { socket.close(); } catch (Exception e) {}

    }

    /**
     * getIPAddress
     * @return
     */
    String getIPAddress()
    {
        return _ipAddress;
    }

    /**
     * getPort
     * @return
     */
    int getPort()
    {
    	return _port;
    }

    /**
     * getURLText
     * @return
     */
    String getURLText()
    {
        return _urlText;
    }

    /**
     * getMap
     * @return
     */
    Map getMap()
    {
        return _connections;
    }

    /**
     * isValid
     * @return
     */
    boolean isValid()
    {
        return _isValid;
    }

    /**
     * Splits the url into host, port and path.
     * @param url
     * @return
     */
    private String[] parseURLText(String url)
    {
        String[] returnArray = new String[3];
        int index = 0;

        boolean isPlain = url.startsWith(PLAIN_URL);
        boolean isSsl = url.startsWith(SSL_URL);
        _isUsingSsl = isSsl;

        if (!isPlain && !isSsl)
        {
            return new String[0];
        }

        String string = null;

        if (isSsl)
        {
            string = url.substring(SSL_URL.length());
        }
        else
        {
            string = url.substring(PLAIN_URL.length());
        }

        //parse the rest of the url, without protocol sections

        //see if this url points to a specific address, i.e. ends in .html or other end element
        index = string.indexOf("/");
        // Everything from the first slash on becomes the request path that putMessage writes into
        // its POST line.
        if (index != -1)
        {
            returnArray[2] = string.substring(index);
            string = string.substring(0, index);
        }
        else
        {
            returnArray[2] = "/";
        }

        String[] temp = DataTranslator.stringSplit(string, ':');
        returnArray[0] = temp[0];
        // Without a ":port" part the port text defaults to 49152, matching the fallback in
        // setProperties.
        returnArray[1] = (temp.length > 1) ? temp[1] : "49152";

        return returnArray;
    }

    @Override
    public String getType()
    {
        // Reports the fully qualified name of this factory class.
        return DSIHTTPMessageQueueFactory.class.getName();
    }

    private class DisableTrustManager implements X509TrustManager
    {
     	public X509Certificate[] getAcceptedIssuers()
     	{
    		return null;
      	}
      	public void checkClientTrusted(X509Certificate[] certs, String authType)
      	{
      	}
      	public void checkServerTrusted(X509Certificate[] certs, String authType)
      	{
      	}
    }
}
