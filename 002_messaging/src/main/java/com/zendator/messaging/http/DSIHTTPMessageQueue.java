package com.zendator.messaging.http;

import com.zendator.messaging.DSIAbstractMessageQueue;
import com.zendator.messaging.DSIMessageQueue;
import com.zendator.messaging.DSIMessageQueueFactory;
import com.zendator.util.DataTranslator;
import com.zendator.util.NativeExecer;
import com.zendator.util.UniqueStringGenerator;
import com.zendator.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class DSIHTTPMessageQueue extends DSIAbstractMessageQueue implements DSIMessageQueue
{

    private final static int GETMESSAGE_SLEEPMS = 50;
    private final static int GETMESSAGE_BUFLEN  = 4096;
    protected final static int DEFAULT_PUTTRIES = 3;

    // State for starting an external message router.
    protected static boolean _isRouterStartAttempted = false;
    protected static boolean _isRouterStartSuccessful = false;
    protected static Object _startRouterLock = new Object();

    protected Properties _props;
    private int _queueType;
    private DSIHTTPMessageQueueFactory _factory;

    // http router options
    private long _routerID;
    protected boolean _doStartRouter;
    protected int _routerWaitSeconds;
    protected String _routerCommand;
    protected String _routerArguments;
    protected String _routerDirectory;
    protected boolean _routerIsShowWindows;

    protected int _putTries = DEFAULT_PUTTRIES;

    private static Logger log = Logger.getLogger(DSIHTTPMessageQueueFactory.HTTP_DEBUG);

    /**
     * Regular constructor.
     *
     * @param rFactory
     * @param queue
     * @param props
     */
    DSIHTTPMessageQueue(DSIHTTPMessageQueueFactory rFactory, int queue, Properties props)
    {
        this._factory = rFactory;
        this._queueType = queue;
        this._props = (Properties) props.clone();

        // Look for putMessage() retries.
        this._putTries = DataTranslator.getIntForIniString(_props.getProperty("http.putmessage.tries"), DEFAULT_PUTTRIES);
    }

    /**
     * Close the message queue.
     */
    public void close()
    {
        //Do nothing.   HTTP clients are stateless.
    }

    /**
     * Put a message in the message communication queue.
     * @param messageID
     * @param message
     * @return - Error code or 0 (SUCCESS) otherwise.
     */
    public int putMessage(String messageID, Object message)
    {
        String methodString = "putMessage():  ";
        String errorString = "";
        Socket socket = null;
        int returnCode = setLastErrorCode(DSIMQERR_ERROR);
        Exception e = null;

        if (_queueType == DSIMessageQueueFactory.INPUTQUEUE)
        {
            log.error(methodString + "Invalid queue Type.");
            debugProperties();
            return 1;
        }

        /**
         * If the message is not given a message ID, we generate one and set it.
         */
        if (messageID == null || messageID.length() == 0)
        {
            messageID = new UniqueStringGenerator().generateUniqueString(32);
            if (log.isDebugEnabled())
            {
               log.debug("[C] - putMessage - message bus generated messageID=<" + messageID + ">");
            }
        }
        else
        {
            if (log.isDebugEnabled())
            {
               log.debug("[C] - putMessage - messageID=<"+ messageID + ">");
            }
        }

        if (!_factory.isValid())
        {
            log.error(methodString + "Invalid queue factory.");
            debugProperties();
            return 1;
        }

        ByteArrayOutputStream baos = null;
        try
        {
            if (message instanceof String)
            {
                /**
                 * Here's what we do for the HTTP protocol:
                 *
                 * 1. find the start of the body of the the string.   This is everything following the first blank line.
                 * 2. Take the headers that precede it, if present.
                 * 3. Create the request, including its headers.
                 * 4. Append the request headers, blank line, and body as binary data to a ByteArrayStream.
                 * 5. Send the ByteArrayStream bytes over the wire.
                 */
                String content = (String) message;
                int contentLen = -1;
                int bodyStart = content.indexOf("\r\n\r\n");
                if (bodyStart != -1)
                {
                	contentLen = content.length() - (bodyStart+4);
                }

                if (bodyStart == -1)
                {
                	bodyStart = content.indexOf("\n\n");
            	    if (bodyStart != -1)
            	    {
	            	    contentLen = content.length() - (bodyStart+2);
            	    }
                }

                // Without a blank line the whole message is the body.
                if (bodyStart == -1)
                {
                	contentLen = content.length();
                }

                String headers = null;
                if (bodyStart != -1)
                {
                    headers = content.substring(0, bodyStart);
                }

                byte[] bytes = DataTranslator.stringToBytes(content);

                // Multipart boundary handling:
                if (bodyStart != -1)
                {
                    int pos = headers.indexOf("boundary=");
                    if (pos != -1)
                    {
                        int extra = headers.lastIndexOf("\r\n", pos);
                        if (extra != -1 && extra < pos)
                        {
                            // After the Mime type, there's a line feed before the multipart.
                            //    Content-Type: multipart/related;
                            //               boundary="MIME-Boundary-Bhjsdfjrye4rtj00"
                            // Remove the \r\n.... it'll break the parser.
                            headers = headers.substring(0, extra) + " " + headers.substring(extra+2);
                        }

                    }
                }


                baos = new ByteArrayOutputStream(2048);

                baos.write(DataTranslator.stringToBytes("POST " + _factory.getURLText() + " HTTP/1.0\r\n"));
                // The User-Agent header identifies the caller to the web server as a specific client.
                baos.write(DataTranslator.stringToBytes("User-Agent: ZendatorClient100.022.001\r\n"));
                // Accept any content type.
                baos.write(DataTranslator.stringToBytes("Accept: */*;\r\n"));
                baos.write(DataTranslator.stringToBytes("Host: " + _factory.getIPAddress() + ":" + _factory.getPort() + "\r\n"));
                if (contentLen != -1)
                {
                	baos.write(DataTranslator.stringToBytes("Content-Length: " + contentLen));
                }

                // Headers from the message follow the generated ones.
                if (headers != null)
                {
                    baos.write(DataTranslator.stringToBytes("\r\n"));
                    baos.write(DataTranslator.stringToBytes(headers));
                }

                // Separate headers from body with a \r\n\r\n
                baos.write(DataTranslator.stringToBytes("\r\n\r\n"));

                // Append the body as binary data that would be corrupted by using string functions.
                baos.write(bytes, (bytes.length - contentLen), contentLen);

                for (int i=0; i < _putTries; i++)
                {
                    try
                    {
                        socket = this._factory.getSocket();

                        // Send bytes from the ByteArrayOutputStream over the wire.
                        socket.getOutputStream().write(baos.toByteArray());

                        // Flush so the request is actually sent.
                        socket.getOutputStream().flush();

                        baos = null;    //Clear this to GC, once nothing can be retried.

                        break;
                    }
                    catch (ConnectException connExc)
                    {
                        Util.stackTrace(connExc);  // Show this since we think it's relevant
                        e = connExc;
                        returnCode = setLastErrorCode(DSIMQERR_ERROR, e);
                        // Let's try at least one more time.
                        if (i == _putTries-1)
                        {
                            throw e;    // rethrow exception if this is the last try.
                        }
                    }
                    catch (Exception exc)
                    {
                        Util.stackTrace(exc);  // Show this since we think it's relevant
                        e = exc;
                        returnCode = setLastErrorCode(DSIMQERR_ERROR, e);
                        if (i == _putTries-1)
                        {
                            throw e;    // rethrow exception if this is the last try.
                        }

                        if (socket != null)
                        {
                            // Close the socket.    It is bad, and will only get badder if not closed.
                            try { _factory.putSocket(socket); } catch (Exception ee) { }
                        }
                    }
                }

	            if (_factory.getMap().containsKey(messageID))
	            {
	                log.error("[C] - putMessage() - Found message with duplicate ID <" + messageID + ">.");
	            }

                // The socket is key to getting the response back out.
                _factory.getMap().put(messageID, socket);

                if (log.isDebugEnabled())
                {
                   log.debug("[C] - putMessage() - SUCCESS - messageID=<" + messageID + ">");
                }

                setMessageID(messageID);
                returnCode = setLastErrorCode(DSIMQERR_OK);
                return returnCode;
            }
            else
            {
                errorString = methodString + "Invalid data type.  Message must be a string.";
                e = new Exception("Message must be a String");

                returnCode = setLastErrorCode(DSIMQERR_DATATYPEERROR, e);
            }
        }
        catch (Exception excep)
        {
            errorString = Util.stackTrace(excep);
            returnCode = setLastErrorCode(DSIMQERR_ERROR, excep);

            if (socket != null)
            {
                // Close the socket.    It is bad, and will only get badder if not closed.
                try {   _factory.putSocket(socket); } catch (Exception ee) { }
            }
        }

        if (Util.isValidString(errorString))
        {
            // Tell the world what happened!
            log.error("[C] - putMessage() - FAILURE - messageID=(" + messageID + ")");
            log.error(errorString);
            debugProperties();
        }

        return returnCode;
    }


    /**
     * Starts the external message router once and waits until its port
     * accepts connections.  All threads share the outcome of the first attempt.
     */
    private boolean startRouter()
    {
        synchronized(_startRouterLock)
        {
            if (_isRouterStartAttempted == true)
            {
                // If a later thread gets into this lock and we have already
                // attempted to start a router, just return the status.
                return _isRouterStartSuccessful;
            }
            _isRouterStartAttempted = true;

            String jvm = NativeExecer.getJavaExecutableName();
            if (jvm == null)
            {
                jvm = _routerCommand;
            }

            // Start the process and get its process ID.
            long pid = NativeExecer.startProcess(jvm, _routerArguments, _routerDirectory, _routerIsShowWindows);
            if (pid <= 0)
            {
                _isRouterStartSuccessful = false;
                return _isRouterStartSuccessful;
            }
            _routerID = pid;

            long endtime = System.currentTimeMillis() + (_routerWaitSeconds*1000L);

            // Wait until the process shows up:
            while (System.currentTimeMillis() < endtime)
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ie)
                {
                    _isRouterStartSuccessful = false;
                    return _isRouterStartSuccessful;
                }

                // Once the process is running, start probing its port.
                if (NativeExecer.isProcess(_routerID))
                {
                    break;
                }
            }

            String host = this._factory.getIPAddress();
            int port = this._factory.getPort();

            while (System.currentTimeMillis() < endtime)
            {
                try
                {
                    Thread.sleep(1000);
                    Socket socket = new Socket(host, port);
                    socket.close();
                    // Try to make contact with the router and close the socket as long as we are
                    // able to connect.
                    _isRouterStartSuccessful = true;
                    return _isRouterStartSuccessful;
                }
                catch (ConnectException ce)
                {
                    // If we get a connection refused, the listener is not up yet.   Retry.
                }
                catch (InterruptedException ie)
                {
                    // Give up.
                    _isRouterStartSuccessful = false;
                    return _isRouterStartSuccessful;
                }
                catch (Exception e)
                {
                    // Give up on any other exception.
                    log.error(Util.stackTrace(e));
                    _isRouterStartSuccessful = false;
                    return _isRouterStartSuccessful;
                }
            }

            // If we hit this point, the router did not accept connections within our time restriction.
            _isRouterStartSuccessful = false;
            return _isRouterStartSuccessful;

        }
    }

    /**
     * getMessage
     * @param messageID
     * @param seconds
     * @param secondsMultiple
     * @return
     * @throws java.lang.InterruptedException
     */
    public Object getMessage(String messageID, int seconds, int secondsMultiple) throws InterruptedException
    {
        String methodString = "getMessage():  ";
        long timetaken = 0;
        long startTime = System.currentTimeMillis();
        int headerLen = 0;
        int bytesExpected = 0;
        long timeoutTime = 0;
        long timeout = seconds*secondsMultiple;

        StringBuffer inputLine = new StringBuffer();
        String returnString = null;

        if (_queueType == DSIMessageQueueFactory.OUTPUTQUEUE)
        {
            log.error(methodString + "Invalid Queue Type.");
            setLastErrorCode(DSIMQERR_ERROR);
            debugProperties();
            return returnString;
        }

        if (messageID == null)
        {
            log.error(methodString + "The message id is null.");
            IllegalArgumentException e = new IllegalArgumentException("Message ID can't be null. Are you trying to use DSIHTTPMessageQueueFactory on the server side?");
            setLastErrorCode(DSIMQERR_ERROR, e);
            throw e;
        }

        if (!_factory.isValid())
        {
            log.error(methodString + "Invalid factory.");
            setLastErrorCode(DSIMQERR_ERROR, new Exception("Factory not valid"));
            debugProperties();
            return returnString;
        }

        Socket socket = (Socket) this._factory.getMap().get(messageID);

        if (socket == null)
        {
            log.error(methodString + "Cannot find a connection in socket map for messagID=<" + messageID + ">.");
            setLastErrorCode(DSIMQERR_ERROR, new Exception("Connection from output queue not found."));
            debugProperties();
            return returnString;
        }


        try
        {
            socket.setSoTimeout(GETMESSAGE_SLEEPMS);

            boolean wasDataFound = false;   // When we finally find something to read...
            InputStream stream;

            // SSL streams are wrapped so that available() reports data once the first byte has arrived.
            if (_factory.isIsUsingSsl())
            {
                stream = new SSLBufferedInputStream(socket);
            }
            else
            {
                stream = socket.getInputStream();
            }

            while (true)
            {
                timetaken = System.currentTimeMillis() - startTime;
                // Time-out?  We pitch.
                if (timetaken > timeout)
                {
                    break;
                }

                // See if there are bytes in our stream to read.
                if (stream.available() <= 0)
                {
                    // We sleep for the minimum time interval so the other side gets attention.
                    try
                    {
                        Thread.sleep(GETMESSAGE_SLEEPMS);
                    }
                    catch (InterruptedException ie)
                    {
                        // Polling stops, and the caller's thread keeps its interrupt.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    continue;
                }
                else
                {
                    // Don't read here; the data is left in the stream for the reader below.
                    wasDataFound = true;
                    break;
                }
            }

            if (wasDataFound == false)
            {
                log.error(methodString + "No Socket data available for reading. "
                    + "  Total timeout=<" + (timeout / 1000)
                    + "> seconds.  Time elapsed=<" + (timetaken / 1000)
                    + "> seconds.  Found bytes=<" + wasDataFound + ">.");
                setLastErrorCode(DSIMQERR_NOMSGRECEIVED);
                debugProperties();
                return returnString;
            }

            // Generate our reader to this Socket...
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "ISO8859_1"));

            // The very first line contains the HTTP response code.
            String firstLine = reader.readLine();// http
            if (firstLine == null || firstLine.length() < 1)
            {
                log.error(methodString + "Could not read request from Socket.");
                throw new IOException("Could not read request from Socket.");
            }

            //HTTP/1.0 200 OK
            if ( firstLine.startsWith("HTTP/1.0 400") ||
                 firstLine.startsWith("HTTP/1.0 403") ||
                 firstLine.startsWith("HTTP/1.0 404") ||
                 firstLine.startsWith("HTTP/1.0 503")
               )
            {
                log.error(methodString + "Response=<" + firstLine + ">");
                return null;
            }

            String temp = null;

            // How much time do we have left?
            timeoutTime = timeout - timetaken;
            if (log.isDebugEnabled())
            {
               log.debug("Remaining Timeout=<" + (timeoutTime / 1000) + ">.");
            }
            if (timeoutTime < 0)
            {
                return returnString;
            }

            // Give it some admittedly crude Socket timeout.
            socket.setSoTimeout((int)timeoutTime);

            while ((temp = reader.readLine()) != null)
            {
                //first check if header end has been reached
                if (headerLen != 0)
                {
                    //If the header has been read already, add whatever is been read to StringBuffer inputLine
                    inputLine.append(temp);
                    inputLine.append("\n");
                }
                else if (temp.trim().length() == 0) //if header end has not been reached
                {
                    //head end, should start marking length after the head section.
                    headerLen = inputLine.length();
                    inputLine.append("\n");
                    //The current header's length is determined by the inputLine length PLUS the empty line of \n
                    headerLen++;
                }
                else
                {
                    //This goes into header, still untangling headers.
                    String desc = temp.trim();
                    if (desc.endsWith(";"))
                    {
                        //read once more, sometimes the header may gets wrap around
                        temp = reader.readLine();
                        desc = desc + " " + temp.trim();
                    }

                    // THIS IS WHAT WE WERE LOOKING FOR!   GIVE US OUR LENGTH!
                    if (bytesExpected == 0 && desc.indexOf("Content-Length:") != -1)
                    {
                        bytesExpected = Integer.parseInt(desc.substring("Content-Length:".length()).trim());
                    }

                    // Keep the header line.
                    inputLine.append(desc);
                    inputLine.append("\n");
                }

                // Stop once the body has reached the announced Content-Length.
                if (bytesExpected != 0 && headerLen != 0 && (inputLine.length() - headerLen >= bytesExpected))
                {
                    break;
                }

            } // End while.

            reader.close();

            // performance related statistics:
            if (log.isDebugEnabled())
            {
               long totalTime = (System.currentTimeMillis()-startTime)/1000;
               log.debug("[C] - getMessage() - SUCCESS - messageID=<"+ messageID + ">, content length=<"+ bytesExpected + ">, bytes read=<" + String.valueOf(inputLine.length() - headerLen) + "> total time spent=<" + totalTime  + ">");
            }

            returnString = inputLine.toString();

            return returnString;
        } // End try.
        catch (Exception e)
        {
            long totalTime = (System.currentTimeMillis()-startTime)/1000;

            log.error("[C] - getMessage() - FAILURE - messageID=<" + messageID + ">"
                + " content length=<" + bytesExpected + ">, "
                + "bytes read=<" + String.valueOf(inputLine.length() - headerLen) + "> "
                + "total time spent=<" + totalTime + "> seconds, "
                + "timeout=<" + (timeout / 1000) + "> seconds, "
                + "remaining timeout=<" + (timeoutTime / 1000) + "> seconds."
            );

            log.error(Util.stackTrace(e));

            debugProperties();

            setLastErrorCode(DSIMQERR_ERROR, e);
        }
        finally
        {
            // Remove this connection from the map.
            this._factory.getMap().remove(messageID);
            this._factory.putSocket(socket);
        }

        return returnString;
    }

    /**
     * Dump configuration properties to the log
     */
    private void debugProperties()
    {
        // Plop out our properties.
        log.error("*****HTTP Properties for Error*****");
        TreeSet set = new TreeSet(_props.keySet());
        SortedSet _ssTemp = Collections.synchronizedSortedSet(set);
        Iterator iter = _ssTemp.iterator();
        while (iter.hasNext())
        {
            String key = (String)iter.next();
            if (!key.startsWith("http.") && !key.startsWith("https.") && !key.equals("marshaller.class"))
            {
                continue;
            }
            String value = _props.getProperty(key);
            log.error(key + "=<" + value + ">");
        }
        log.error("**********************************");
    }
}
