/*
 * Names its log files through the translator stored globally under DocumentServer, or keeps the
 * template name unchanged if none is found.
 */
package com.zendator.util.logging;

public class IDSFileAppender extends DynamicNameFileAppender
{
    public IDSFileAppender()
    {
        this.setTranslator("DocumentServer");
    }
}
