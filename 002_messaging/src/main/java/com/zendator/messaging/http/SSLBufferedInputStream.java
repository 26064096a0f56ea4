package com.zendator.messaging.http;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SSLBufferedInputStream extends BufferedInputStream
{
    protected Socket _socket;
    protected boolean _needFirstByte = true;

    /**
     * Constructor for SSLBufferedInputStream.
     * @param socket
     */
    public SSLBufferedInputStream(Socket socket) throws Exception
    {
        super(socket.getInputStream());
        _socket = socket;
    }

    /**
     * Fix for SSL connections that require at least one byte to be read
     * before all bytes are available to read.  The first byte is read with
     * a short timeout and pushed back into the buffer.
     * <p>
     *
     * @see java.io.InputStream#available()
     */
    public int available() throws IOException
    {
        int result = 0;

        if (_needFirstByte)
        {
            int marksize = 256;
            int prevtimeout = _socket.getSoTimeout();
            _socket.setSoTimeout(1);

            try
            {
                mark(marksize);
                read();
                reset();
                result = super.available();
                _needFirstByte = false;
            }
            catch (SocketTimeoutException bite)
            {
                reset();
                result = 0;
            }
            finally
            {
                _socket.setSoTimeout(prevtimeout);
            }
        }
        else
        {
            result = super.available();
        }

        return result;
    }
}
