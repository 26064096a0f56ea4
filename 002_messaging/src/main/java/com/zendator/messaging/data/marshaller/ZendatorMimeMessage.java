package com.zendator.messaging.data.marshaller;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class ZendatorMimeMessage extends MimeMessage
{
  private static final String MAIL_HEADER_MESSAGE_ID = "Message-ID";
  private String _messageID = null;
  
  public ZendatorMimeMessage(Session session)
  {
    super(session);
  }
  
  public ZendatorMimeMessage(Session session,InputStream inStream) throws MessagingException
  {
    super(session,inStream);
  }
  
  public void setMessageID(String messageID)
  {
    _messageID = messageID;
  }
  
  /**
   * Runs before the message is written. Setting Message-ID after super replaces the generated ID
   * with the value from setMessageID, where one was given.
   */
  protected void updateHeaders() throws MessagingException
  {
    super.updateHeaders();
    if (_messageID != null)
      setHeader(MAIL_HEADER_MESSAGE_ID,_messageID);
  }
}
