package com.zendator.util.logging;

import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.ConsoleAppender;

/**
 * A simple appender that sends output to the specified stream in the
 * ISO-8859-1 encoding.
 */
public class IDSConsoleAppender extends ConsoleAppender
{
    /**
     * This method overrides the ConsoleAppender method of the same name.
     */
    public void activateOptions()
    {
        // Any target other than "System.out" writes to System.err; a null target throws
        // NullPointerException.
        if (target.equals("System.out"))
        {
            try
            {
                setWriter(new OutputStreamWriter(System.out, "ISO-8859-1"));
            }
            catch (UnsupportedEncodingException e)
            {
                // Falls back to the platform default encoding if ISO-8859-1 is reported
                // unsupported.
                setWriter(new OutputStreamWriter(System.out));
            }
        }
        else
        {
            try
            {
                setWriter(new OutputStreamWriter(System.err, "ISO-8859-1"));
            }
            catch (UnsupportedEncodingException e)
            {
                setWriter(new OutputStreamWriter(System.err));
            }
        }
    }
}
