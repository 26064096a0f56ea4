/*
 * Converts between DSIMessage and a raw form: isType tests whether data fits, marshall builds the
 * raw form, and unmarshall fills a given message. Two named log4j loggers are shared by
 * implementations.
 */
package com.zendator.messaging.data.marshaller;

import com.zendator.messaging.data.DSIMessage;

import org.apache.log4j.Logger;

public interface DSIMessageMarshaller
{

  static final Logger sendLog = Logger.getLogger("Send-Message");
  static final Logger receiveLog = Logger.getLogger("Receive-Message");
  
  public String getDescription();

  public Object getObjectTemplate();

  public boolean isType(Object data);

  public Object marshall(DSIMessage message);

  public void unmarshall(Object data,DSIMessage message);
}
