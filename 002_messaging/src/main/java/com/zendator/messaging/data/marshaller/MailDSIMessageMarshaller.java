package com.zendator.messaging.data.marshaller;

import com.zendator.messaging.data.DSIMessage;
import com.zendator.util.DataCrypt;
import com.zendator.util.DataTranslator;
import com.zendator.util.Decoder;
import com.zendator.util.Encryptor;
import com.zendator.util.UniqueStringGenerator;
import com.zendator.util.Util;
import com.sun.mail.util.BASE64DecoderStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.XMLConstants;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

/**
 * Marshaller for DSIMessage to/from Javamail MimeMessage objects. For
 * outgoing MimeMessages, the XML markup portion of the message is in
 * the MimeMessage body with any attachments added as body parts. For
 * incoming messages, this marshaller requires at minimum that one body
 * part contain the XML markup. All additional body parts, if any, are
 * considered attachments.
 * <p>
 * This marshaller provides a method for transforming the XML markup of
 * outgoing messages. To define a template, set <i>MAIL.MARSHALLER.XSL.TEMPLATE</i>
 * in the DSIMessage to the absolute path for the required xsl file.
 * <p>
 *
 */

public class MailDSIMessageMarshaller implements DSIMessageMarshaller {

    /**
     * Content type header
     * */
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    
    /**
     * Content transfer encoding header
     * */
    private static final String HEADER_CONTENT_ENCODING = "Content-Transfer-Encoding";

    /**
     * 8BIT
     * */
    private static final String ENCODING_8BIT = "8bit";

	/**
     * 8BIT
     * */
    private static final String HEADERVAL_ENCODING_8BIT = "8bit";

	/**
     * BASE64
     * */
    private static final String HEADERVAL_ENCODING_BASE64 = "base64";

	/**
     * text/xml
     * */
    private static final String HEADERVAL_CONTENT_TYPE_XML = "text/xml";

	/**
     * text/plain
     * */
    private static final String HEADERVAL_CONTENT_TYPE_PLAIN = "text/plain";

	/**
     * text/html
     * */
    private static final String HEADERVAL_CONTENT_TYPE_HTML = "text/html";

	/**
     * application/ids
     * */
    private static final String HEADERVAL_CONTENT_TYPE_IDS = "application/ids";

	/**
     * "~Encrypted "
     * */
	private static final String ENCRYPTED = "~Encrypted ";

    /**
     * Error codes set in ERRORCODE:
     *   MAIL0001  invalid message body
     *   MAIL0002  no Content-ID header on an attachment
     *   MAIL0003  no Content-Transfer-Encoding header on an attachment
     *   MAIL0004  no Content-Type header on an attachment
     *   MAIL0005  no valid message in the content
     *   MAIL0006  general marshaller error
     */
    private static final String[] errorCodes = {"MAIL0001",
			                                    "MAIL0002",
			                                    "MAIL0003",
			                                    "MAIL0004",
			                                    "MAIL0005",
			                                    "MAIL0006"};

    /**
     * Property used to define template
     * */
    private static final String MAIL_MARSHALLER_XSL_TEMPLATE = "MAIL.MARSHALLER.XSL.TEMPLATE";

    /**
     * XSL template
     * */
    private static final String XSL_DEFAULT_ERROR_TEMPLATE = "eml.xsl";

    /**
     * Subject line property
     * */
    private static final String EML_MAIL_SUBJECT = "EML.MAIL.SUBJECT";

    /**
     * Subject line property
     * */
    private static final String MAIL_SUBJECT = "MAIL.SUBJECT";

    private SOAPXMLDSIMessageMarshaller xmlMarshaller = new SOAPXMLDSIMessageMarshaller();
    private boolean doClientProcessing = false;

    protected boolean _doDebugOutput = DataTranslator.getBooleanForIniString(System.getProperty("marshaller.output", "no"), false);

    /**
     * Template DSIMessageMarshaller object
     */
    private static final String objectTemplate = "";
    
    private static Logger log = Logger.getLogger(MailDSIMessageMarshaller.class.getName());
    
    // Private member data for accessing superclass private member
    protected static Field _fldIn = null;

    static
    {
        try
        {
            Class cl = Class.forName("java.io.FilterInputStream");
            
            _fldIn = cl.getDeclaredField("in");
            
            // set the private member to accessible
            _fldIn.setAccessible(true);
        }
        catch (Exception x)
        {
            _fldIn = null;
        }
    }
    
    // char maps of specific header attributes
    // from:
    private static final char[] FROM = {'f', 'r', 'o', 'm', ':'};
    private static byte[] FROM_BYTES;
    // to:
    private static final char[] TO = {'t', 'o', ':'};
    private static byte[] TO_BYTES;
    // message-id:
    private static final char[] MESSAGE_ID = {'m', 'e', 's', 's', 'a', 'g', 'e', '-', 'i', 'd', ':'};
    private static byte[] MESSAGE_ID_BYTES;
    // content-type:
    private static final char[] CONTENT_TYPE = {'c', 'o', 'n', 't', 'e', 'n', 't', '-', 't', 'y', 'p', 'e', ':'};;
    private static byte[] CONTENT_TYPE_BYTES;
    
    static
    {
        try
        {
            FROM_BYTES = new String(FROM).getBytes("8859_1");
            TO_BYTES = new String(TO).getBytes("8859_1");
            MESSAGE_ID_BYTES = new String(MESSAGE_ID).getBytes("8859_1");
            CONTENT_TYPE_BYTES = new String(CONTENT_TYPE).getBytes("8859_1");
        }
        catch (UnsupportedEncodingException uee)
        {
            FROM_BYTES = new String(FROM).getBytes();
            TO_BYTES = new String(TO).getBytes();
            MESSAGE_ID_BYTES = new String(MESSAGE_ID).getBytes();
            CONTENT_TYPE_BYTES = new String(CONTENT_TYPE).getBytes();
        }
    }
            

    private DSIMessageMarshaller _translationMarshaller = new SOAPMIMEDSIMessageMarshaller(true);

    /**
     * String names of properties used to communicate encryption parameters to/from marshaller
     */
    private static final String[] mailEncryptionPropertyNames =
    {
        "mail.encryption.class",
        "mail.encryption",
        "mail.subject.encryption",
        "mail.body.encryption",
        "mail.attachments.encryption"
    };

    /**
     * Decryptor classes considered valid in unmarshall
     */
    private static final String[] validDecryptors = new String[]
    {
       "com.zendator.util.DESEncryptor",
       "com.zendator.util.AESEncryptor",
       "com.zendator.util.TripleDESEncryptor"
    };

    /** 
     * Default encryption class used when encryption class name not specified in property mail.encryption.class
     */
    private static final String MAIL_DEFAULT_ENCRYPTION_CLASS = "com.zendator.util.DataCrypt";


    /**
     * Marshaller description.
     *
     * @return the marshaller's description.
     **/
    public String getDescription() {
	return "Zendator Mail marshaller";
    }

    /**
     * Retrieves the marshaller's template object.
     * <p>
     *
     *
     * @return Object's template object
     **/
    public Object getObjectTemplate() {
	return objectTemplate;
    }


    /**
     * Returns true if the Object is a byte array whose start contains
     * the from, to and content-type mail headers.
     * <p>
     *
     *
     * @param msg the object to be checked.
     *
     * @return true if the mail headers were found.
     **/
    public boolean isType(Object msg) 
    {
        doClientProcessing = false;
        boolean result = false;
        
        // only the start of the message is searched for the headers
        int numchars = 0x1000;
        
        if (msg instanceof byte[])
        {
            byte source[] = (byte[])msg;

            // constrain the scope of the search
            numchars = Math.min(numchars, source.length);
            
            int off = 0;

            // look for the 'message-id' attribute
            for (; off < numchars - MESSAGE_ID_BYTES.length; off++)
            {
                int startIndex = off;
                int count = 0;
                
                for (; count < MESSAGE_ID_BYTES.length; count++)
                {
                    byte sourcebyte = source[startIndex++];
                    byte targetbyte = MESSAGE_ID_BYTES[count];
                    
                    if (sourcebyte != targetbyte)
                    {
                        if (sourcebyte != targetbyte - 32) // see if it's upper case
                        {
                            break;
                        }
                    }
                }

                if (count == MESSAGE_ID_BYTES.length)
                {
                    // found the header - break out
                    break;
                }
            }

            // the 'message-id' search does not decide the result
            result = true;

            if (result)
            {
                result = false;

                // look for the 'from' attribute
                for (int off2 = 0; off2 < numchars - FROM_BYTES.length; off2++)
                {
                    int startIndex = off2;
                    int count = 0;
                    
                    for (; count < FROM_BYTES.length; count++)
                    {
                        byte sourcebyte = source[startIndex++];
                        byte targetbyte = FROM_BYTES[count];
                        
                        if (sourcebyte != targetbyte)
                        {
                            if (sourcebyte != targetbyte - 32) // see if it's upper case
                            {
                                break;
                            }
                        }
                    }

                    if (count == FROM_BYTES.length)
                    {
                        // found the header - break out
                        result = true;
                        break;
                    }
                }
            }

            if (result)
            {
                result = false;

                // look for the 'to' attribute
                for (int off2 = 0; off2 < numchars - TO_BYTES.length; off2++)
                {
                    int startindex = off2;
                    int count = 0;
                    
                    for (; count < TO_BYTES.length; count++)
                    {
                        byte sourcebyte = source[startindex++];
                        byte targetbyte = TO_BYTES[count];
                        
                        if (sourcebyte != targetbyte)
                        {
                            if (sourcebyte != targetbyte - 32) // see if it's upper case
                            {
                                break;
                            }
                        }
                    }

                    if (count == TO_BYTES.length)
                    {
                        // found the header - break out
                        result = true;
                        break;
                    }
                }
            }

            if (result)
            {
                result = false;

                // look for the 'content-type' attribute
                for (int off2 = 0; off2 < numchars - CONTENT_TYPE_BYTES.length; off2++)
                {
                    int startindex = off2;
                    int count = 0;
                    
                    for (; count < CONTENT_TYPE_BYTES.length; count++)
                    {
                        byte sourcebyte = source[startindex++];
                        byte targetbyte = CONTENT_TYPE_BYTES[count];
                        
                        if (sourcebyte != targetbyte)
                        {
                            if (sourcebyte != (byte)(targetbyte - 32)) // see if it's upper case
                            {
                                break;
                            }
                        }
                    }

                    if (count == CONTENT_TYPE_BYTES.length)
                    {
                        // found the header - break out
                        result = true;
                        break;
                    }
                }
            }

        }
        
        return(result);
    }


    /**
     * Marshalls a DSIMessage into a Mime message.
     * The XML Message is inserted into the body of the
     * message as the first body part.  All additional body parts
     * will be treated as attachments to the message.
     *
     * @param dsiMessage - DSIMessage to be marshalled into a
     * Mime message.
     *
     * @return A Mime object representing the DSIMessage
     */
    public Object marshall(DSIMessage dsiMessage)
    {
        final String logPrefix = "marshall():  ";

        ZendatorMimeMessage mimeMessage = null;
        Session session = Session.getDefaultInstance(new Properties(), null);

        byte[] dsibytes = null;

        // encryption properties
        String encryptionClassName = null;
        Encryptor eEncryptor = null;
        boolean bEncrypt = false,
	bEncryptSubject = false,
            bEncryptBody = false,
            bEncryptAttachments = false;

        try
        {
            // determine encryption flags:
            //
            // mail.subject.encryption, mail.body.encryption and mail.attachments.encryption
            // each use their own value (true/false) if the property exists,
            // else the value of mail.encryption, else false (no encryption)

            encryptionClassName = Util.getStringForIniString(dsiMessage.getProperty(mailEncryptionPropertyNames[0]), MAIL_DEFAULT_ENCRYPTION_CLASS);
	    bEncrypt = DataTranslator.getBooleanForIniString(dsiMessage.getProperty(mailEncryptionPropertyNames[1]), false);
	    bEncryptSubject = DataTranslator.getBooleanForIniString(dsiMessage.getProperty(mailEncryptionPropertyNames[2]), bEncrypt);
	    bEncryptBody = DataTranslator.getBooleanForIniString(dsiMessage.getProperty(mailEncryptionPropertyNames[3]), bEncrypt);
            bEncryptAttachments = DataTranslator.getBooleanForIniString(dsiMessage.getProperty(mailEncryptionPropertyNames[4]), bEncrypt);

            if (log.isDebugEnabled())
	    {
	        log.debug("**********marshall encryption properties*********");
	        log.debug("encryptionClassName=" + encryptionClassName);
                log.debug("bEncrypt=" + bEncrypt);
                log.debug("bEncryptSubject=" + bEncryptSubject);
                log.debug("bEncryptBody=" + bEncryptBody);
                log.debug("bEncryptAttachments=" + bEncryptAttachments);
                log.debug("*************************************************");
	    }

        if (!encryptionClassName.equals(MAIL_DEFAULT_ENCRYPTION_CLASS))
            {
            	Class encryptorClass = Class.forName(encryptionClassName);
            	if (encryptorClass != null)
            	{
            	    eEncryptor = (Encryptor)encryptorClass.newInstance();
            	}
            }

            //Translate the message
            String subjectString = dsiMessage.getProperty(MAIL_SUBJECT);

            if (subjectString != null)
            {
                int nptr;
                if ((nptr = isEncrypted(subjectString)) != -1)
                {
                    // decrypt with DataCrypt
                    subjectString = DataCrypt.decryptString(subjectString.substring(nptr).trim());
                }
                if (bEncryptSubject)
                {
                    // encrypt with DataCrypt
                    dsiMessage.setProperty(MAIL_SUBJECT, ENCRYPTED + DataCrypt.encryptString(subjectString));
                }
		else
                {
                    dsiMessage.setProperty(MAIL_SUBJECT, subjectString);
                }
            }

            dsibytes = dsiMessage.getDSIMessageXML();
            String msgTmp = dsiMessage.getProperty(MAIL_MARSHALLER_XSL_TEMPLATE);

            // apply the template only if it exists and no client side processing is done
            boolean applyxsl = (msgTmp != null && !doClientProcessing &&
                                new File(msgTmp).exists());

            if (msgTmp != null && !applyxsl)
            {
                log.warn(logPrefix + "XSL Template not found:  " + msgTmp);
            }

            if (applyxsl)
            {
                StreamSource xmlSource = new StreamSource
                	(new ByteArrayInputStream(dsibytes));
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                BufferedOutputStream bout = new BufferedOutputStream(bos);
                StreamResult result = new StreamResult(bout);
                TransformerFactory factory = TransformerFactory.newInstance();
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                Templates templates = factory.newTemplates(new StreamSource(msgTmp));
                Transformer xformer = templates.newTransformer();
                xformer.transform(xmlSource, result);

                bout.close();
                bos.close();
                dsibytes = bos.toByteArray();
            }

            String contentType = (applyxsl) ? HEADERVAL_CONTENT_TYPE_HTML : HEADERVAL_CONTENT_TYPE_XML;

            //New Multipart Message
            mimeMessage = new ZendatorMimeMessage(session);

            //Collect the attachments
            Map attachments = dsiMessage.getAllAttachments();
            Set ids = attachments.keySet();

            //Without attachments the XML is the whole body
            if (ids.isEmpty())
            {
            	if (bEncryptBody)
            	{
                    if (eEncryptor == null)
                    {
            		// DataCrypt encryptor
            		String sDsiMessage = new String(dsibytes, "ISO8859_1");
            		mimeMessage.setContent(ENCRYPTED + DataCrypt.encryptString(sDsiMessage), contentType);
                    }
                    else
                    {
            		// user specified encryption class
            		byte[] bXML = eEncryptor.encrypt(dsibytes);
            		mimeMessage.setContent(ENCRYPTED + DataCrypt.encryptString(new String(bXML, "ISO8859_1")), contentType);
                    }
            	}
                else
                {
                    mimeMessage.setContent(new String(dsibytes, "ISO8859_1"), contentType);
            	}
            }
            else
            {
            	MimeMultipart mpart = new MimeMultipart();
		MimeBodyPart mbp = new MimeBodyPart();
		DataHandler dh = null;

            	if (bEncryptBody)
            	{
                    if (eEncryptor == null)
                    {
                    	// DataCrypt encryptor
                    	String sTemp = new String(dsibytes, "ISO8859_1");
                    	String sXML = ENCRYPTED + DataCrypt.encryptString(sTemp);
                    	dh = new DataHandler(new ByteArrayDataSource(sXML.getBytes("ISO8859_1"), contentType));
                    }
                    else
                    {
                    	// user specified encryption class
            		byte[] bEncryptedXML = eEncryptor.encrypt(dsibytes);
            		dh = new DataHandler(new ByteArrayDataSource((ENCRYPTED + DataCrypt.encryptString(new String(bEncryptedXML, "ISO8859_1"))).getBytes("ISO8859_1"), contentType));
                    }
            	}
            	else
            	{
                    dh = new DataHandler(new ByteArrayDataSource(dsibytes, contentType));
            	}

		mbp.setDataHandler(dh);

		mbp.setHeader(HEADER_CONTENT_TYPE, contentType);
		mbp.setHeader(HEADER_CONTENT_ENCODING, HEADERVAL_ENCODING_8BIT);
		mpart.addBodyPart(mbp);

                //Add attachments
                Iterator it = ids.iterator();

		while (it.hasNext())
		{
                        String Id = (String) it.next();

			Object attachment = attachments.get(Id);
            		MimeBodyPart bpart = new MimeBodyPart();

			if (dsiMessage.isAttachmentBinaryType(Id))
			{
			    if (bEncryptAttachments)
			    {
                    		if (eEncryptor == null)
                    		{
                        	    // DataCrypt encryptor
                        	    String sAttach = new String((byte[])attachment, "ISO8859_1");
                        	    String sEncryptedAttach = DataCrypt.encryptString(sAttach);
                        	    bpart = (MimeBodyPart)new FastBase64BodyPart(sEncryptedAttach.getBytes("ISO8859_1"));
                    		}
                    		else
                    		{
                        	    // user specified encryption class
                                    byte[] bEncryptedAttachment = eEncryptor.encrypt((byte[])attachment);
                        	    bpart = (MimeBodyPart)new FastBase64BodyPart(bEncryptedAttachment);
                    		}
			    }
			    else
			    {
                                bpart = (MimeBodyPart) new FastBase64BodyPart((byte[])attachment);
			    }

                            bpart.setHeader(HEADER_CONTENT_TYPE, HEADERVAL_CONTENT_TYPE_IDS);
                            bpart.setHeader(HEADER_CONTENT_ENCODING, HEADERVAL_ENCODING_BASE64);
			}
                        else
			{
			    if (bEncryptAttachments)
			    {
                    		if (eEncryptor == null)
				{
				    // DataCrypt encryptor
				    String sAttach = (String)attachment;
				    sAttach = DataCrypt.encryptString(sAttach);
				    bpart.setText(sAttach);
				}
				else
				{
				    // user specified encryption class
                    		    byte[] bAttach = ((String)attachment).getBytes("ISO8859_1");
                                    byte[] bEncryptedAttachment = eEncryptor.encrypt(bAttach);
				    bpart = (MimeBodyPart)new FastBase64BodyPart(bEncryptedAttachment);
				    bpart.setHeader(HEADER_CONTENT_TYPE, HEADERVAL_CONTENT_TYPE_PLAIN);
				    bpart.setHeader(HEADER_CONTENT_ENCODING, HEADERVAL_ENCODING_BASE64);
                    		}
			    }
			    else
			    {
			        bpart.setText((String) attachment);
			    }
			}

                	bpart.setHeader("Content-ID", Id);

			String fn = dsiMessage.getFileName(Id);

			if (fn == null) fn = Id;

			if (bEncryptAttachments)
			{
			    // prepend file name
			    bpart.setFileName(ENCRYPTED + fn);
			}
			else
			{
			    bpart.setFileName(fn);
			}

                	mpart.addBodyPart(bpart);
		}

                mimeMessage.setContent(mpart);
            }

            //Save
            mimeMessage.saveChanges();
        }
	catch (Exception xx)
	{
            log.error(logPrefix + stackTrace(xx));
        }
        finally
        {
            if (_doDebugOutput)
            {
                try
                {
                    {
                    ByteArrayOutputStream bout = null;
                        //Write Mime message to an stream
                        bout = new ByteArrayOutputStream();
                        mimeMessage.writeTo(bout);

                        byte[] bintemp = bout.toByteArray();

                        bout.close();

                
                       if(_doDebugOutput)     {
                                Util.putBinaryToFile(bintemp, "marshall.out");
                            }


                        }
                }
                catch(Exception xx)  {
                    System.err.println(logPrefix + "couldn't write marshall.out");
                }
            }

            if (sendLog.getLevel() != null && sendLog.isDebugEnabled())
            {
            	sendLog.debug(_translationMarshaller.marshall(dsiMessage));
            }

        }

        return mimeMessage;
    }

    /**
     * Unmarshalls a Mime message into a DSIMessage Object.
     * This marshaller will iterate through all the body parts
     * of the Mime message. The first body part must contain
     * the XML Message.  All other body parts will be considered
     * attachments.
     * <p>
     *
     *
     * @param object The object to be marshalled into the DSIMessage
     * message.  The object must be a byte array holding a Mime message.
     * @param message A DSIMessage message that is filled out with
     * the information from the object.
     */
    public void unmarshall(Object object, DSIMessage message)
    {
        final String logPrefix = "unmarshall()  ";
        boolean valid=false;
        String requestID = (new UniqueStringGenerator()).generateUniqueString(48);
        String requestIDPhrase = "Message # " + requestID;

        // decryption class found for the message body
        Encryptor eEncryptor = null;

        try
        {
            message.removeAllMsgVars();
            message.removeAllAttachments();

            //Create Multipart Message
            byte[] binobj = (byte[])object;

            if(_doDebugOutput)     {
                Util.putBinaryToFile(binobj, "unmarshall.out");
            }

            //Get the session
            Session session = Session.getDefaultInstance(new Properties(), null);

            //Instantiate a MimeMessage
            ZendatorMimeMessage mimeMessage = new ZendatorMimeMessage(session, new ByteArrayInputStream(binobj));

            //Get the contents (XML, body parts) of the MimeMessage object
            Object content = mimeMessage.getContent();

            //If the content is of type String the MimeMessage was created
            //for plain text document.
            if (content instanceof String)
            {
                // getContent() has already undone the transfer encoding (quoted-printable)
                String sBody = ((String)content).trim();

                int nptr;
                if ((nptr = isEncrypted(sBody)) != -1)
                {
                    // decrypt body using DataCrypt decrypter
                    sBody = DataCrypt.decryptString(sBody.substring(nptr).trim());

                    // generate array of valid decryption classes
                    String[] decryptorClasses = null;

                    Object memo = message.getMemo();
                    if (memo != null)
                    {
                        decryptorClasses = (String[])memo;
		    }
		    else
		    {
                        decryptorClasses = validDecryptors;
		    }

                    if (log.isDebugEnabled())
		    {
                        log.debug("**********unmarhall decryption classes*********");
	                for (int i=0; i < decryptorClasses.length; i++)
			{
		            log.debug(decryptorClasses[i]);
			}
                        log.debug("***********************************************");
		    }

                    // save bytes of string
                    byte[] rgbBytes = sBody.getBytes("ISO8859_1");

                    // try all valid decryptors until find correct one
                    for (int i=0; i < decryptorClasses.length; i++)
		    {
                        Class encryptorClass = Class.forName(decryptorClasses[i]);
                        if (encryptorClass != null)
			{
                            eEncryptor = (Encryptor)encryptorClass.newInstance();
			}

                        if (eEncryptor != null && eEncryptor.isType(rgbBytes))
			{
                            if (log.isDebugEnabled())
			    {
                                log.debug("*****Used decryption class <" + decryptorClasses[i] + ">");
			    }

                            rgbBytes = eEncryptor.decrypt(rgbBytes);
                            sBody = new String(rgbBytes, "ISO8859_1");
                            break;
			}
			else
			{
                            eEncryptor = null;
			}
		    }
                    // the decrypted bytes are the UTF-8 XML
                    sBody = new String(sBody.getBytes("ISO8859_1"), "UTF-8");
                }

                //Verify the body contains a valid DSI Message
                //DSI Messages must contain all of the following XML tags
                //<?xml
                //<DSIMSG
		if (isValidXml(sBody))
		{
		    try
		    {
			//Instantiate and unmarshall the XML Message
                        xmlMarshaller.unmarshall(sBody.substring(sBody.indexOf("<?xml")), message);

			if (!message.isValid())
			{
			    log.error(logPrefix + "Message is not valid XML - see message # " + requestID + " in bad-soap.log");

                            writeBytes(requestIDPhrase.getBytes("ISO8859_1"));
                            writeBytes(binobj);

                            setDefaultRequest(message, requestID, errorCodes[0]);

			    return;
			}
			else
			{
			    valid = true;
			}
		    }
		    catch (Exception xe)
		    {
			//Write the invalid message to the bad log
			log.error(logPrefix + "Message is not valid XML - see message # " + requestID + " in bad-soap.log");

                        writeBytes(requestIDPhrase.getBytes("ISO8859_1"));
                        writeBytes(binobj);

                        setDefaultRequest(message, requestID, errorCodes[0]);

			return;
		    }
		}
        	else
		{			
		    //Write the invalid message to the bad log
                    log.error(logPrefix + "Message is not a valid Zendator Message - see message # " + requestID + " in bad-soap.log");

                    writeBytes(requestIDPhrase.getBytes("ISO8859_1"));
                    writeBytes(binobj);

                    setDefaultRequest(message, requestID, errorCodes[0]);

		    return;
		}
            }
            else if (content instanceof Multipart)
            {
		MimeMultipart mpart = (MimeMultipart) content;

		//Get the the first body part of the Multipart for the XML
		//First body part in XML body part
		MimeBodyPart mbp = (MimeBodyPart) mpart.getBodyPart(0);

		//Instantiate a String for the encoding, and Object for the contents of mbp
		String headerEncoding = null;
		Object objContent = null;

		//Get header encoding on body part content (if it exists)
		headerEncoding = mbp.getEncoding();

		//Need to write the body part to a byte array output stream
		//Body part may be b64 or other stream encoding
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                mbp.writeTo(baos);
                baos.close();
                byte[] bodyBytes = baos.toByteArray();

		if (headerEncoding == null) headerEncoding = "";

                /**
		 * If header encoding is quote printable, then decode body bytes
		 * into XML before decrypting and unmarshalling.
                 */

                if (headerEncoding.equals("quoted-printable"))
                {
                    bodyBytes = Decoder.decode(bodyBytes, "quoted-printable");
                }

                String sBody = new String(bodyBytes, "ISO8859_1");
                int nptr;
                if ((nptr = isEncrypted(sBody)) != -1)
                {
                    // decrypt body using DataCrypt decrypter
                    sBody = DataCrypt.decryptString(sBody.substring(nptr).trim());

                    // generate array of valid decryption classes
                    String[] decryptorClasses = null;

                    Object memo = message.getMemo();
                    if (memo != null)
                    {
                        decryptorClasses = (String[])memo;
		    }
		    else
		    {
                        decryptorClasses = validDecryptors;
		    }

                    if (log.isDebugEnabled())
		    {
                        log.debug("**********unmarhall decryption classes*********");
	                for (int i=0; i < decryptorClasses.length; i++)
			{
		            log.debug(decryptorClasses[i]);
			}
                        log.debug("***********************************************");
		    }

                    // save bytes of string
                    byte[] rgbBytes = sBody.getBytes("ISO8859_1");

                    // try all valid decryptors until find correct one
                    for (int i=0; i < decryptorClasses.length; i++)
		    {
                        Class encryptorClass = Class.forName(decryptorClasses[i]);
                        if (encryptorClass != null)
			{
                            eEncryptor = (Encryptor)encryptorClass.newInstance();
			}

                        if (eEncryptor.isType(rgbBytes))
			{
                            if (log.isDebugEnabled())
			    {
                                log.debug("*****Used decryption class <" + decryptorClasses[i] + ">");
			    }

                            rgbBytes = eEncryptor.decrypt(rgbBytes);
                            sBody = new String(rgbBytes, "ISO8859_1");
                            break;
			}
			else
			{
                            eEncryptor = null;
			}
		    }
                }

                //Verify the body contains a valid DSI Message
                //DSI Messages must contain all of the following XML tags
                //<?xml
                //<DSIMSG
		if (isValidXml(sBody))
		{
		    try
		    {
			//Instantiate and unmarshall the XML Message
                        // the body bytes are the UTF-8 XML, read one byte per char above
                        sBody = new String(sBody.getBytes("ISO8859_1"), "UTF-8");
                        xmlMarshaller.unmarshall(sBody.substring(sBody.indexOf("<?xml")), message);

			if (!message.isValid())
			{
			    //Write the invalid message to the bad log
			    log.error(logPrefix + "Message is not valid XML - see message # " + requestID + " in bad-soap.log");

                            writeBytes(requestIDPhrase.getBytes("ISO8859_1"));
                            writeBytes(binobj);

                            setDefaultRequest(message, requestID, errorCodes[0]);

			    return;
			}
			else
			{
			    valid = true;
			}
		    }
		    catch (Exception xe)
		    {
			//Write the invalid message to the bad log
			log.error(logPrefix + "Message is not valid XML - see message # " + requestID + " in bad-soap.log");

                        writeBytes(requestIDPhrase.getBytes("ISO8859_1"));
                        writeBytes(binobj);

                        setDefaultRequest(message, requestID, errorCodes[0]);

			return;
		    }
		}
        	else
		{			
		    //Write the invalid message to the bad log
                    log.error(logPrefix + "Message is not a valid Zendator Message - see message # " + requestID + " in bad-soap.log");

                    writeBytes(requestIDPhrase.getBytes("ISO8859_1"));
                    writeBytes(binobj);

                    setDefaultRequest(message, requestID, errorCodes[0]);

		    return;
		}

                //If there is a second (or more) body parts, they must be attachments
                if (mpart.getCount() > 1)
                {
                    //Get the attachments from the Multipart
			int bodyParts = mpart.getCount();
			for (int i = 1; i < bodyParts; i++)
			{
				mbp = (MimeBodyPart) mpart.getBodyPart(i);

				objContent = mbp.getContent();

				//Check for null values in required header parameters
				String contentType = mbp.getContentType();

				if (contentType == null || contentType.trim().length() == 0)
				{
				    log.error(logPrefix + "Message is not a valid Zendator Message - no Content-Type header provided for attachment - see message # " + requestID + " in bad-soap.log");

                                    writeBytes(requestIDPhrase.getBytes("ISO8859_1"));
                                    writeBytes(binobj);

                                    setDefaultRequest(message, requestID, errorCodes[3]);

				    return;
				}

				String encoding = mbp.getEncoding();

				if (encoding == null || encoding.trim().length() == 0)
				{
				    log.error(logPrefix + "Message is not a valid Zendator Message - no Content-Transfer-Encoding header provided for attachment - see message # " + requestID + " in bad-soap.log");

                                    writeBytes(requestIDPhrase.getBytes("ISO8859_1"));
                                    writeBytes(binobj);

                                    setDefaultRequest(message, requestID, errorCodes[2]);

				    return;
				}

				String contentID = mbp.getContentID();
				contentID = getContentID(contentID, contentType);

				if (contentID == null || contentID.trim().length() == 0)
				{
                                    log.error(logPrefix + "Message is not a valid Zendator Message - no Content-ID header provided for attachment - see message # " + requestID + " in bad-soap.log");

                                    writeBytes(requestIDPhrase.getBytes("ISO8859_1"));
                                    writeBytes(binobj);

                                    setDefaultRequest(message, requestID, errorCodes[1]);

				    return;
				}

                                // check for Zendator encryption header attribute
                                boolean bZendatorEncryption = (isEncrypted(contentType) != -1);
                                
				if (objContent instanceof InputStream)
				{
                                    InputStream is = (InputStream)objContent;
			    // need to write to an outputstream then convert to byte[]
				    ByteArrayOutputStream bos = null;

                                    if (objContent instanceof BASE64DecoderStream &&
                                        _fldIn != null)
                                    {
                                        // read the still encoded inner stream and decode it at once
                                        InputStream innerstream = (InputStream)_fldIn.get(objContent);
                                        byte[] temp = new byte[innerstream.available()];

                                        innerstream.read(temp);
                                        innerstream.close();

                                        bodyBytes = Base64.decode(temp);
                                    }
                                    else
                                    {
                                        bos = new ByteArrayOutputStream();

                                        for (int ch; (ch = is.read()) != -1; bos.write(ch));

				        is.close();
				        bos.close();

                                        bodyBytes = bos.toByteArray();

                                        if (encoding.equals("quoted-printable"))
                                        {
                                            bodyBytes = Decoder.decode(bodyBytes, encoding);
                                        }
                                    }

                                    // with attachment-only encryption the body named no decryption class
                                    if (bZendatorEncryption && eEncryptor == null)
                                    {
                                        eEncryptor = getEncryptorFor(bodyBytes, message);
                                    }

                                    String sID = parseAttachmentID(contentID);

                                    // check for text or binary files

                                    if (contentType.indexOf("text/") != -1)
                                    {
                                        // text stream
                                        if (bZendatorEncryption)
				        {
                                            // Zendator encryption on attachment
                                            if (eEncryptor == null)
					    {
                                                // decrypt using DataCrypt decrypter
                                                message.setAttachment(sID, DataCrypt.decryptString(new String(bodyBytes,"ISO8859_1")));
					    }
					    else
					    {
                                                // decrypt using user defined decryption class
                                                byte[] rgbStringBytes = eEncryptor.decrypt(bodyBytes);
					        message.setAttachment(sID, new String(rgbStringBytes,"ISO8859_1"));
					    }
				        }
                                        else
				        {
                                            //Add the attachment to the message
                                            message.setAttachment(sID, new String(bodyBytes,"ISO8859_1"));
				        }
                                    }
                                    else
                                    {
                                        // binary stream
                                        if (bZendatorEncryption)
				        {
                                            // Zendator encryption on attachment
                                            if (eEncryptor == null)
					    {
                                                // decrypt using DataCrypt decrypter - DataCrypt decrypter only understands strings

						// Also note that binary attachments not supported using DataCrypt as there is 
						// no text/binary discriminator.

                                                String sTemp = new String(bodyBytes, "ISO8859_1");
                                                sTemp = DataCrypt.decryptString(sTemp);
                                                if (sTemp != null) message.setAttachment(sID, sTemp.getBytes("ISO8859_1"));
					    }
					    else
					    {
                                                // decrypt using user defined decryption class
                                                message.setAttachment(sID, eEncryptor.decrypt(bodyBytes));
					    }
				        }
                                        else
				        {
                                            //Add the attachment to the message
                                            message.setAttachment(sID, bodyBytes);
				        }
                                    }
                                }
                                else if (objContent instanceof String)
                                {
                                    // not sure that this check for "quoted-printable" is correct
                                    // always? and if so, then code above using InputStream should do same,
                                    // and why are MIME encoding types "quoted-printable" allowed only?
                                    if (encoding.equals("quoted-printable"))
                                    {
                                         byte[] bEncodedAttach = ((String)objContent).getBytes("ISO8859_1");
                                         bEncodedAttach = Decoder.decode(bEncodedAttach, encoding);
                                         objContent = new String(bEncodedAttach, "ISO8859_1");
                                    }

                                    if (bZendatorEncryption && eEncryptor == null)
                                    {
                                        eEncryptor = getEncryptorFor(((String)objContent).getBytes("ISO8859_1"), message);
                                    }

                                    if (bZendatorEncryption)
				    {
                                        // Zendator encryption on attachment
                                        if (eEncryptor == null)
					{
                                            // decrypt using DataCrypt decrypter
                                            message.setAttachment(contentID, DataCrypt.decryptString((String)objContent));
					}
					else
					{
                                            // decrypt using user defined decryption class
                                            byte[] rgbAttachmentBytes = eEncryptor.decrypt(((String)objContent).getBytes("ISO8859_1"));
					    message.setAttachment(contentID, new String(rgbAttachmentBytes, "ISO8859_1"));
					}
				    }
                                    else
				    {
                                        //Add the attachment to the message
                                        message.setAttachment(contentID, (String)objContent);
				    }
                                }

                        }
		}
            }
            else if (content instanceof InputStream)
            {
                //Get the length of the Input Stream
                int len = ((InputStream)content).available();

                //Read the InputStream into a Java String
                String body = null;
                InputStreamReader reader = new InputStreamReader((InputStream)content, "ISO8859_1");
                StringWriter strWriter = new StringWriter(len);
                char[] c = new char[1024];
                for (int read; (read = reader.read(c, 0, c.length)) != -1; strWriter.write(c, 0, read));
                reader.close();
                body = strWriter.toString();
                strWriter.close();
                ((InputStream)content).close();


                //Message does not contain a valid instance of a Zendator XML Message
                log.error(logPrefix + "Attachment doesn't contain a valid Zendator Message - see message # " + requestID + " in bad-soap.log");

                writeBytes(requestIDPhrase.getBytes("ISO8859_1"));
                writeBytes(body.getBytes("ISO8859_1"));

                setDefaultRequest(message, requestID, errorCodes[4]);
            }

		// move a template named in the message variables to the properties
		if (valid && !doClientProcessing)
		{
		    String msgTmp = message.getMsgVar(MAIL_MARSHALLER_XSL_TEMPLATE);
		    if (Util.isValidString(msgTmp))
		    {
			message.setProperty(MAIL_MARSHALLER_XSL_TEMPLATE, msgTmp);
			message.removeMsgVar(MAIL_MARSHALLER_XSL_TEMPLATE);
		    }
		}
        }
        catch(Exception x)
        {
            //Dump stack trace for debugging
            log.error(logPrefix + stackTrace(x));

            //Write the invalid message to the bad log
            log.error(logPrefix + "Message is not a valid Zendator Message - see message # " + requestID + " in bad-soap.log");

            try
            {
                writeBytes(requestIDPhrase.getBytes("ISO8859_1"));
            }
            catch (UnsupportedEncodingException uee)
            {
                writeBytes(requestIDPhrase.getBytes());
            }
            writeBytes((byte[])object);

            //Set the error values so that the user receives an error e-mail message
            setDefaultRequest(message, requestID, errorCodes[5]);
        }
        finally
	{
	    message.setValid(valid);
	    if (receiveLog.getLevel() != null && receiveLog.isDebugEnabled())
	    {
		receiveLog.debug((String)_translationMarshaller.marshall(message));
	    }
        }
    }

    private String getContentID(String contentID, String contentType)
    {
        final String logPrefix = "getContentID():  ";

        try
        {
            if (contentID == null)
            {
                String findString = "name=\"";
                int nameIndex = contentType.indexOf(findString);

                if (nameIndex != -1)
                {
                    int valueIndex = nameIndex + findString.length();
                    int endVal = contentType.indexOf(".", valueIndex);

                    if (endVal == -1) contentID = contentType.substring(valueIndex, contentType.length());
                    else contentID = contentType.substring(valueIndex, endVal);
                }
            }
        }
        catch (Exception xx)
        {
            log.error(logPrefix + stackTrace(xx));
        }

        return contentID;
    }

    /**
     * Writes to the Bad log.
     * <p>
     *
     *
     * @param bytesString The bytes to be written to the log representing an invalid message.
     */
    private void writeBytes(byte[] bytesString)
    {
        final String logPrefix = "writeBytes():  ";
        DataOutputStream doutput = null;
        String logFile = "bad-soap.log";

        try
        {
             doutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(logFile, true), 128));
             doutput.write(bytesString, 0, bytesString.length);
             doutput.flush();
			 doutput.close();
        } catch (Exception x) {
            // Dump stack trace for debugging
            log.error(logPrefix + stackTrace(x));
        }
    }

    private boolean isValidXml(String xmlString)
    {
        final String logPrefix = "isValidXml():  ";

        try
        {
	    return (xmlString.indexOf("<?xml") != -1 && xmlString.indexOf("<DSIMSG") != -1);
        }
        catch (Exception x)
        {
	    log.error(logPrefix + stackTrace(x));
	    return false;
        }
    }

    private int isEncrypted(String sXML)
    {
        // return index of start of XML if encrypted otherwise return -1
        int nPtr = -1;
	if (sXML != null)
	{
	    nPtr = sXML.indexOf(ENCRYPTED);
	    if (nPtr != -1)
            {
	        nPtr += ENCRYPTED.length();
	    }
        }
	return nPtr;
    }

    /**
     * The first valid decryption class (from the memo, else validDecryptors) that recognizes
     * the data, or null when none does.
     */
    private Encryptor getEncryptorFor(byte[] data, DSIMessage message) throws Exception
    {
        String[] decryptorClasses = (message.getMemo() != null) ? (String[])message.getMemo() : validDecryptors;
        for (int i = 0; i < decryptorClasses.length; i++)
        {
            Encryptor encryptor = (Encryptor)Class.forName(decryptorClasses[i]).newInstance();
            if (encryptor.isType(data))
            {
                return encryptor;
            }
        }
        return null;
    }

    private String stackTrace(Exception x)
    {
        StringWriter swrite = new StringWriter();
        PrintWriter pwrite = new PrintWriter(swrite);
        x.printStackTrace(pwrite);
        
        return swrite.toString();
    }

    private void setDefaultRequest(DSIMessage message, String requestID, String errorCode) 
    {
        message.removeAllMsgVars();
        message.removeAllAttachments();

        message.setMsgVar("REQTYPE", "EML");
        message.setRequestType("EML");
        message.setMsgVar("ERRORCODE", errorCode);

        message.setProperty(MAIL_MARSHALLER_XSL_TEMPLATE, XSL_DEFAULT_ERROR_TEMPLATE);

        if (!doClientProcessing)
        {
            message.setProperty(EML_MAIL_SUBJECT, "Error ID# " + requestID);
        }    
    }

    private String parseAttachmentID(String id)
    {
       int startIndex = 0; 
       int endIndex = id.length();
       int lastChar = endIndex - 1;

       if (id.charAt(startIndex) == '<')
       {
           startIndex++;
       }

       if (id.charAt(lastChar) == '>')
       {
           endIndex--;
       }

       return id.substring(startIndex, endIndex);
    }
}
