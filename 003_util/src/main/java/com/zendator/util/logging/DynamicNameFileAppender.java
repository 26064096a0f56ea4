package com.zendator.util.logging;

import com.zendator.util.GlobalVarStorage;

import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Behaves the same as {@link org.apache.log4j.FileAppender FileAppender}
 * except the filename is determined at each logging event based on the
 * specified criteria.
 */
public class DynamicNameFileAppender extends FileAppender
{
    /**
     * Used when no translator name is set or the stored global is not a DynamicNameTranslator, so
     * the template name is kept as is.
     */
    protected DynamicNameTranslator _backupTranslator = new IdentityNameTranslator();
    protected String _previousTranslatedFilename;

    public DynamicNameFileAppender()
    {
    }

	/**
	 * The translator to use for each event.
	 */
    protected String translator;

	public String getTranslator()
	{
		return translator;
	}

	public void setTranslator(String translator)
	{
		this.translator = translator;
	}

    /**
     * Template for the file name, translated at each logging event.
     */
    protected String _templateFilename;

    /**
     * @return value of property _templateFilename.
     */
    public String getFile()
    {
        return _templateFilename;
    }

    /**
     * Set the value of the _templateFilename property.
     */
    public void setFile(String fileName)
    {
        // Trims the template; a null name throws NullPointerException.
        _templateFilename = fileName.trim();
    }

	/**
	 * close the file or not.
	 */
	protected boolean close;

	public boolean getClose()
	{
		return close;
	}

	public void setClose(boolean close)
	{
		this.close = close;
	}

    @Override
    public void activateOptions()
    {
        // do nothing; the file is opened on the logging events instead
    }

    @Override
    protected boolean checkEntryConditions()
    {
        // Only the layout is checked, because the writer may not be open yet; setupFilename opens
        // it on each event.
        if(this.layout == null) {
            errorHandler.error("No layout set for the appender named [" + name +
                               "].");
            return false;
        }

        return true;
    }

    /**
     * Resolves the file name for the current event and, if it changed or the
     * file is closed after each event, reopens the output stream.
     * @throws IOException declared for subclasses; open failures are reported
     *         to the error handler.
     */
    protected void setupFilename() throws IOException
    {
        // if the translator cannot be found do not change the name!
        DynamicNameTranslator dnt = _backupTranslator;
        
        if( translator != null )
        {
            // The translator is looked up by name on every event, so a global registered after
            // configuration still takes effect.
            Object obj = GlobalVarStorage.getStorage().getGlobalVarFor(translator);
            if( obj != null && obj instanceof DynamicNameTranslator )
            {
                dnt = (DynamicNameTranslator)obj;
            }
        }
        
        String candidateFilename = dnt.dntTranslateName(getFile());

        // if the name is unchanged and the file is not closed after each
        // event, keep the current stream
        if(_previousTranslatedFilename != null &&
           candidateFilename != null &&
           _previousTranslatedFilename.equalsIgnoreCase(candidateFilename) &&
           !getClose())
        {
            return;
        }

        // Reached on the first event, when the name changes (ignoring case), or when closing per
        // event; the old stream is closed first.
        closeFile();
        if(candidateFilename != null) {
            // attempt to open the new file
            try {
                // The four-argument FileAppender setter opens the stream and leaves
                // _templateFilename holding the template.
                this.setFile(candidateFilename, getAppend(),
                             getBufferedIO(), getBufferSize());
            } catch(IOException e) {
                errorHandler.error("" + candidateFilename + "," + getAppend() +
                                   " call failed.", e, ErrorCode.FILE_OPEN_FAILURE);
            }
        } else {
            LogLog.warn("File option not set for appender [" + getFile() + "].");
            LogLog.warn("Are you using FileAppender instead of ConsoleAppender?");
        }

        // Recorded even after a failed open, so while close is false the same name is not retried
        // on later events.
        _previousTranslatedFilename = candidateFilename;
    }

    /**
     * Writes a logging event after resolving the file name for it.
     */
    @Override
    protected void subAppend(LoggingEvent event)
    {
        try
        {
            // Runs before writing so each event goes to the file named for it.
            this.setupFilename();
        }
        catch(IOException e)
        {
            LogLog.error("setupFilename() failed.",e);
        }

        try
        {
            // Exceptions from the write are caught so the close step below still runs.
            super.subAppend(event);
        }
        catch (Exception e)
        {
            LogLog.error("subAppend() failed.",e);
        }

        if(this.getClose())
        {
            // With close set, the file stays open for one event only, and setupFilename reopens it
            // on the next.
            this.closeFile();
        }

    }
}
