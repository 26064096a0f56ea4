/*
 * Relays one web-service call to a back end over a message queue and turns the reply into a
 * response object. processRequest drives every step: marshalRequest copies the request's
 * variables, rowsets and attachments into a DSIMessage, and parseProperties merges server defaults
 * from message.properties with the transport settings carried in the request. Those properties
 * choose the marshaller and the queue factory. The message is put on the output queue; a one-way
 * request ends there, otherwise the reply is awaited on the input queue and converted by
 * marshalResponse, which uses marshalResults to derive a result code and error details from
 * errors.xml.
 */
package com.oracle.webservices.documaker.ids;

import com.zendator.messaging.DSIMessageQueue;
import com.zendator.messaging.DSIMessageQueueFactory;
import com.zendator.messaging.ZendatorMsgUtil;
import com.zendator.messaging.data.DSIMessage;
import com.zendator.messaging.data.marshaller.DSIMessageMarshaller;
import com.oracle.webservices.documaker.Attachment;
import com.oracle.webservices.documaker.DSIMSG;
import com.oracle.webservices.documaker.Diagnosis;
import com.oracle.webservices.documaker.DoCallIDSFault;
import com.oracle.webservices.documaker.DoCallIDSFault_Exception;
import com.oracle.webservices.documaker.DoCallIDSOneWayRequest;
import com.oracle.webservices.documaker.DoCallIDSRequest;
import com.oracle.webservices.documaker.DoCallIDSResponse;
import com.oracle.webservices.documaker.Errors;
import com.oracle.webservices.documaker.HTTP;
import com.oracle.webservices.documaker.JMS;
import com.oracle.webservices.documaker.MQ;
import com.oracle.webservices.documaker.MQSSLCipherspec;
import com.oracle.webservices.documaker.MSGVARS;
import com.oracle.webservices.documaker.MSMQ;
import com.oracle.webservices.documaker.MarshallerClass;
import com.oracle.webservices.documaker.Property;
import com.oracle.webservices.documaker.ROW;
import com.oracle.webservices.documaker.ROWSET;
import com.oracle.webservices.documaker.Results;
import com.oracle.webservices.documaker.VAR;
import javax.mail.util.ByteArrayDataSource;
import com.zendator.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.activation.DataHandler;
import javax.xml.ws.WebServiceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds no per-request state apart from the lazily built XPath processor, so the queues,
 * marshaller and properties of one call are all local to processRequest.
 */
public class Proxy {

	private String serviceName;
	
	private static Logger log = Logger.getLogger(Proxy.class.getName());
	/**
	 * Buffer size in bytes used when copying attachment streams into memory; set in the static
	 * block.
	 */
	private static int CHUNK_SIZE;
	/**
	 * Stamped on every response that marshalResponse builds.
	 */
	private static String SCHEMA_VERSION;
	
	/**
	 * Built on first use by getXPathProcessor and then reused by later error-code lookups on this
	 * instance.
	 */
	private XPath xPath = null;
	
	static {

		// Configures log4j from log4j.xml found on the context class loader; any failure here,
		// including a missing resource, is swallowed, so a logging problem never stops the class
		// from loading.
		try {
			URL configUrl = Thread.currentThread().getContextClassLoader().getResource("log4j.xml");
			DOMConfigurator.configure(configUrl);
			
			if (log.isDebugEnabled()) {
				try {
					log.debug(Thread.currentThread().getContextClassLoader().toString());
				} catch (Exception ex) {
				}
			}

		} catch (Exception ex) {
			// Ignore exceptions.
		}
		// Set after the try block, so these values hold even when logging setup failed.
		CHUNK_SIZE = 8192;
		SCHEMA_VERSION = "1.0";
	}

	public Proxy(String serviceName) {
		this.serviceName = serviceName;
	}
	
	/**
	 * Order matters: the request payload and the properties are built before any queue exists, the
	 * factory gets its properties before it creates a queue, and the reply queue is opened only
	 * after the send. Returns null for a one-way request.
	 */
	public DoCallIDSResponse processRequest(Object req, WebServiceContext context) throws DoCallIDSFault_Exception {
		
		DSIMessageMarshaller marshaller = null;
		DSIMessageQueueFactory queueFactory = null;
		
		DSIMessageQueue inputQueue = null;
		DSIMessageQueue outputQueue = null;
		
		try {
			
			DoCallIDSResponse rsp = null;
			
			// Runs first, so a null request or one without a DSIMSG is rejected before any
			// properties are read or queues opened; its fault is caught below and rebuilt like any
			// other failure.
			DSIMessage request = marshalRequest(req, context);
			Properties props = parseProperties(req);
			
			marshaller = ZendatorMsgUtil.getMarshallerFor(props);
			// If neither message.properties nor the request sets queuefactory.class this is null,
			// Class.forName throws, and the caller receives a fault.
			String qfClassName = props.getProperty("queuefactory.class");
			// Only a queue factory class is loaded and made: another class that a request names is
			// refused before its initialiser or constructor runs.
			Class<? extends DSIMessageQueueFactory> qfClass = Class.forName(qfClassName, false, Proxy.class.getClassLoader()).asSubclass(DSIMessageQueueFactory.class);
			queueFactory = qfClass.newInstance();
			
			// The factory gets the merged properties before it is asked for any queue.
			queueFactory.setProperties(props);

			// The request is converted by the chosen marshaller into the transport's form and put
			// without a message ID of its own.
			outputQueue = queueFactory.createMessageQueue(DSIMessageQueueFactory.OUTPUTQUEUE);
			Object reqObj = marshaller.marshall(request);
			outputQueue.putMessage(null, reqObj);
			
			// One-way requests return null straight after the put; no input queue is opened, and
			// the finally block still closes the output queue and the factory.
			if (req instanceof DoCallIDSOneWayRequest) {
				return rsp;	
			
			}
			
			inputQueue = queueFactory.createMessageQueue(DSIMessageQueueFactory.INPUTQUEUE);
			// The ID reported by the output queue after the put is passed to getMessage as the key
			// for the matching reply.
			String unique = outputQueue.getMessageID();
			// This cast cannot meet a one-way request, which has already returned, and
			// marshalRequest has already rejected any object that is neither request type.
			int timeoutMillis = ((DoCallIDSRequest)req).getTimeoutMillis();
			// Zero means no timeout was given: 0 becomes 30000 ms, while any other value, negative
			// ones included, is passed on unchanged.
			if (timeoutMillis == 0) {
				timeoutMillis = 30000;
			}
			// When getMessage yields null, rsp stays null and the check below turns that into a
			// fault.
			Object resObj = inputQueue.getMessage(unique, timeoutMillis, 3);
			if (resObj != null) {
				DSIMessage response = new DSIMessage();
				marshaller.unmarshall(resObj, response);
				rsp = marshalResponse(response);
			}
			
			if (rsp == null) {
				throw new NullPointerException("No Response from IDS.");
			}
			
			return rsp;
			
		} catch (Throwable t) {
			String message = Util.getRootCause(t).getMessage();
			String detail = Util.stackTrace(t);
			DoCallIDSFault fault = new DoCallIDSFault();
			fault.setMessage(message);
			fault.setFaultInfo(detail);
			throw new DoCallIDSFault_Exception(message, fault);

		} finally {

			// Each close has its own try, so a failing close does not skip the rest; the queues
			// are closed before the factory that created them.
			if (outputQueue != null) {
				try {
					outputQueue.close();
				} catch (Exception ex) {
					// Ignore.
				}
				outputQueue = null;
			}

			if (inputQueue != null) {
				try {
					inputQueue.close();
				} catch (Exception ex) {
					// Ignore.
				}
				inputQueue = null;
			}

			if (queueFactory != null) {
				try {
					queueFactory.close();
				} catch (Exception ex) {
					// Ignore.
				}
				queueFactory = null;
			}
		}
		
		
	}
	
	/**
	 * Builds the properties in layers: message.properties first, then the HTTP, MSMQ, MQ and JMS
	 * sections of the request in that order, each non-null field overwriting the same key. If both
	 * HTTP and JMS give queuefactory.class, the JMS value wins.
	 */
	private Properties parseProperties(Object req) {
		
		Properties props = new Properties();
		// Kept apart from props so the check near the end can compare the request's values with
		// the server file's own.
		Properties serverProps = new Properties();
		com.oracle.webservices.documaker.Properties properties = null;
		
		try {
			// If message.properties is absent the stream is null, load throws, the exception is
			// ignored, and props starts out empty.
			InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("message.properties");
			serverProps.load(is);
			props.putAll(serverProps);
		} catch (Exception ex) {
			// Ignore.
		}
		
		// Only these two request types carry properties; for any other object the server defaults
		// alone are returned.
		if (req instanceof DoCallIDSRequest) {
			properties = ((DoCallIDSRequest)req).getProperties();
			
		} else if (req instanceof DoCallIDSOneWayRequest){
			properties = ((DoCallIDSOneWayRequest)req).getProperties();
		}
		
		if (properties != null) {
			// HTTP
			
			
				HTTP http = properties.getHTTP();
				// Only getters that return non-null overwrite a key, so a field left out of the
				// request keeps the server's value.
				if (http != null) {
					String temp = null;
					temp = http.getQueuefactoryClass();
					if (temp != null) {
						props.setProperty("queuefactory.class", temp);
					}
					
					temp = http.getMarshallerClass();
					if (temp != null) {
						props.setProperty("marshaller.class", temp);
					}
					
					temp = http.getHttpUrl();
					if (temp != null) {
						props.setProperty("http.url", temp);
					}
					
					temp = http.getHttpReusePorts();
					if (temp != null) {
						props.setProperty("http.reuse.ports", temp);
					}
					
					temp = http.getHttpPutmessageTries();
					if (temp != null) {
						props.setProperty("http.putmessage.tries", temp);
					}
		
					// Free-form entries are applied after the named fields of the section, so they
					// can replace any key set before, including queuefactory.class; a null name or
					// value makes setProperty throw, since Properties rejects nulls.
					List<Property> list = http.getHttpProperty();
					for (int i = 0; list != null && i < list.size(); i++) {
						Property prop = list.get(i);
						props.setProperty(prop.getName(), prop.getValue());
					}	
				}

			
			
			// MSMQ
			
			
				MSMQ msmq = properties.getMSMQ();
				if (msmq != null) {
					String temp = null;
					temp = msmq.getQueuefactoryClass();
					if (temp != null) {
						props.setProperty("queuefactory.class", temp);
					}
					
										
					// The marshaller class arrives as a MarshallerClass constant, and its value()
					// string is what gets stored.
					MarshallerClass mc = msmq.getMarshallerClass();
					if (mc != null) {
						props.setProperty("marshaller.class", mc.value());
					}


					
					temp = msmq.getMsmqServerName();
					if (temp != null) {
						props.setProperty("msmq.server.name", temp);
					}
					
					temp = msmq.getMsmqInputqueueName();
					if (temp != null) {
						props.setProperty("msmq.inputqueue.name", temp);
					}
				
					temp = msmq.getMsmqOutputqueueName();
					if (temp != null) {
						props.setProperty("msmq.outputqueue.name", temp);
					}
					
					temp = msmq.getMsmqTimeout();
					if (temp != null) {
						props.setProperty("msmq.timeout", temp);
					}
					
					temp = msmq.getMsmqExpiry();
					if (temp != null) {
						props.setProperty("msmq.expiry", temp);
					}
					
					List<Property> list = msmq.getMsmqProperty();					
					for (int i = 0; list != null && i < list.size(); i++) {
						Property prop = list.get(i);
						props.setProperty(prop.getName(), prop.getValue());
					}
				}

			
	
			
			// MQ
			
			
				MQ mq = properties.getMQ();
				if (mq != null) {
					String temp = null;
					
					temp = mq.getQueuefactoryClass();
					if (temp != null) {
						props.setProperty("queuefactory.class", temp);
					}
					
					MarshallerClass mc = mq.getMarshallerClass();
					if (mc != null) {
						props.setProperty("marshaller.class", mc.value());
					}
					
					temp = mq.getMqQueueManager();
					if (temp != null) {
						props.setProperty("mq.queue.manager", temp);
					}
					
					temp = mq.getMqTcpipHost();
					if (temp != null) {
						props.setProperty("mq.tcpip.host", temp);
					}
					
					temp = mq.getMqTcpipPort();
					if (temp != null) {
						props.setProperty("mq.tcpip.port", temp);
					}
					
					temp = mq.getMqInputqueueName();
					if (temp != null) {
						props.setProperty("mq.inputqueue.name", temp);
					}
					
					temp = mq.getMqOutputqueueName();
					if (temp != null) {
						props.setProperty("mq.outputqueue.name", temp);
					}
					
					temp = mq.getMqQueueChannel();
					if (temp != null) {
						props.setProperty("mq.queue.channel", temp);
					}
					
					temp = mq.getMqOutputqueueExpiry();
					if (temp != null) {
						props.setProperty("mq.outputqueue.expiry", temp);
					}
					
					temp = mq.getMqseriesExceptionLogging();
					if (temp != null) {
						props.setProperty("mqseries.exception.logging", temp);
					}
					
					// The integer is stored as decimal text, for example 2 becomes "2".
					Integer value = mq.getMqseriesTracing();
					if (value != null) {
						props.setProperty("mqseries.tracing", String.valueOf(value.intValue()));
					}
					
					temp = mq.getMqseriesTracingLog();
					if (temp != null) {
						props.setProperty("mqseries.tracing.log", temp);
					}
					
					temp = mq.getMqCcdtUrl();
					if (temp != null) {
						props.setProperty("mq.ccdt.url", temp);
					}
					
					MQSSLCipherspec cipherSpec = mq.getMqSslCipherspec();
					if (cipherSpec != null) {
						props.setProperty("mq.ssl.cipherspec", cipherSpec.value());
					}
					
					temp = mq.getMqSslPeername();
					if (temp != null) {
						props.setProperty("mq.ssl.peername", temp);
					}
					
					temp = mq.getMqSslSocketFactoryClass();
					if (temp != null) {
						props.setProperty("mq.ssl.socketFactory.class", temp);
					}
					
					temp = mq.getMqSslProtocol();
					if (temp != null) {
						props.setProperty("mq.ssl.protocol", temp);
					}
					
					temp = mq.getMqSslKeystore();
					if (temp != null) {
						props.setProperty("mq.ssl.keystore", temp);
					}
					
					temp = mq.getMqSslKeystoreType();
					if (temp != null) {
						props.setProperty("mq.ssl.keystore.type", temp);
					}
					
					temp = mq.getMqSslKeystoreManagerType();
					if (temp != null) {
						props.setProperty("mq.ssl.keystore.manager.type", temp);
					}
					
					temp = mq.getMqSslKeystorePwd();
					if (temp != null) {
						props.setProperty("mq.ssl.keystore.pwd", temp);
					}
					
					temp = mq.getMqSslTruststore();
					if (temp != null) {
						props.setProperty("mq.ssl.truststore", temp);
					}
					
					temp = mq.getMqSslTruststoreType();
					if (temp != null) {
						props.setProperty("mq.ssl.truststore.type", temp);
					}
					
					temp = mq.getMqSslTruststoreManagerType();
					if (temp != null) {
						props.setProperty("mq.ssl.truststore.manager.type", temp);
					}
					
					temp = mq.getMqSslTruststorePwd();
					if (temp != null) {
						props.setProperty("mq.ssl.truststore.pwd", temp);
					}
					
					temp = mq.getMqSslDebug();
					if (temp != null) {
						props.setProperty("mq.ssl.debug", temp);
					}
					List<Property> list = mq.getMqProperty();
					
					for (int i = 0; list != null && i < list.size(); i++) {
						Property prop = list.get(i);
						props.setProperty(prop.getName(), prop.getValue());
					}
				}

			
			
			// JMS
			
			
				JMS jms = properties.getJMS();
				if (jms != null) {
					String temp = null;
					
					temp = jms.getQueuefactoryClass();
					if (temp != null) {
						props.setProperty("queuefactory.class", temp);
					}
					
					MarshallerClass mc = jms.getMarshallerClass();
					if (mc != null) {
						props.setProperty("marshaller.class", mc.value());
					}
					
					temp = jms.getJmsInitialContextFactory();
					if (temp != null) {
						props.setProperty("jms.initial.context.factory", temp);
					}

					temp = jms.getJmsProviderURL();
					if (temp != null) {
						props.setProperty("jms.provider.URL", temp);
					}
					
					temp = jms.getJmsSecurityPrincipal();
					if (temp != null) {
						props.setProperty("jms.security.principal", temp);
					}
					
					temp = jms.getJmsSecurityCredentials();
					if (temp != null) {
						props.setProperty("jms.security.credentials", temp);
					}

					temp = jms.getJmsQcfName();
					if (temp != null) {
						props.setProperty("jms.qcf.name", temp);
					}
					
					temp = jms.getJmsInputqueueConnectstring();
					if (temp != null) {
						props.setProperty("jms.inputqueue.connectstring", temp);
					}
					
					temp = jms.getJmsOutputqueueConnectstring();
					if (temp != null) {
						props.setProperty("jms.outputqueue.connectstring", temp);
					}
					
					List<Property> list = jms.getJmsEnvProperty();
					for (int i = 0; list != null && i < list.size(); i++) {
						Property prop = list.get(i);
						props.setProperty(prop.getName(), prop.getValue());
					}
					
				}

		}
		
		// The naming service and its context factory are the server's (message.properties): a
		// request may repeat them, but names no other, directly or as a jms.env. entry.
		for (String key : props.stringPropertyNames()) {
			// Example: if the server file sets jms.provider.URL to X, a request that sends X
			// passes and one that sends Y throws; if the server file lacks the key, any request
			// value differs from null and throws. processRequest turns the exception into a fault.
			if ((key.equals("jms.initial.context.factory") || key.equals("jms.provider.URL") || key.startsWith("jms.env.java.naming."))
					&& !props.getProperty(key).equals(serverProps.getProperty(key))) {
				throw new IllegalArgumentException(key + " is set by the server, not by the request.");
			}
		}
		
		// Dumps the merged properties sorted by key, masking any value whose key ends in password,
		// .pwd or credentials; mq.ssl.keystore.pwd and jms.security.credentials both print as
		// ****.
		if (log.isDebugEnabled()) {
			log.debug("********Message Properties**************");
			SortedSet set = Collections.synchronizedSortedSet(new TreeSet(props.keySet()));
			Iterator it = set.iterator();
			while (it.hasNext()) {
				String key = (String)it.next();
				String value = props.getProperty(key);
				log.debug(key + "=<" + (key.endsWith("password") || key.endsWith(".pwd") || key.endsWith("credentials") ? "****" : value) + ">");
			}
			log.debug("*****************************************\n");
		}
		
		return props;
	}

	/**
	 * Copies the request's top-level variables, rowsets and attachments into a new DSIMessage. A
	 * null request, an object of another type, or a request with no DSIMSG all fail with the same
	 * Invalid Package fault.
	 */
	private DSIMessage marshalRequest(Object req, WebServiceContext context) throws DoCallIDSFault_Exception {
		
		if (req == null) {
			String message = "Problem processing request payload!";
			String detail = "Invalid Package";
			DoCallIDSFault fault = new DoCallIDSFault();
			fault.setMessage(message);
			fault.setFaultInfo(detail);
			throw new DoCallIDSFault_Exception(message, fault);	
		}
		
		
		
		DSIMSG dsimsg = null;
		if (req instanceof DoCallIDSRequest) {
			dsimsg = ((DoCallIDSRequest)req).getDSIMSG();
			
		} else if (req instanceof DoCallIDSOneWayRequest){
			dsimsg = ((DoCallIDSOneWayRequest)req).getDSIMSG();
		}
		
		if (dsimsg == null) {
			String message = "Problem processing request payload!";
			String detail = "Invalid Package";
			DoCallIDSFault fault = new DoCallIDSFault();
			fault.setMessage(message);
			fault.setFaultInfo(detail);
			throw new DoCallIDSFault_Exception(message, fault);
		}
		
		DSIMessage request = new DSIMessage();
		MSGVARS msgvars = dsimsg.getMSGVARS();
		
		
		List<VAR> vars = msgvars.getVAR();
		if (vars.size() > 0 && log.isDebugEnabled()) {
			log.debug("*****VARS*****");
		}
		for (int i = 0; vars != null && i < vars.size(); i++) {
			VAR var = vars.get(i);
			if (log.isDebugEnabled()) {
				log.debug(var.getNAME() + "=<" + var.getContent() + ">");
			}
			request.setMsgVar(var.getNAME(), var.getContent());
			// A variable named reqtype, in any letter case, is also set as the message's request
			// type, besides being stored as an ordinary variable.
			if (var.getNAME().equalsIgnoreCase("reqtype")) {
				request.setRequestType(var.getContent());
			}
		}
		
		List<ROWSET> rowsets = msgvars.getROWSET();
		if (rowsets.size() > 0 && log.isDebugEnabled()) {
			log.debug("*****ROWSETS*****");
		}
		for (int i = 0; rowsets != null && i < rowsets.size(); i++) {
			ROWSET rowset = rowsets.get(i);
			if (log.isDebugEnabled()) {
				log.debug("Rowset Name=<" + rowset.getNAME() + ">");
			}
			List<ROW> rows = rowset.getROW();
			for (int j = 0; rows != null && j < rows.size(); j++) {
				// A new record is added for every ROW, and the name it returns is the key that
				// this row's variables are filed under; a rowset with no rows adds no record.
				String rowsetName = request.addMsgRec(rowset.getNAME());
				ROW row = rows.get(j);
				if (log.isDebugEnabled()) {
					log.debug("Row Num=<" + row.getNUM() + ">");
				}
				
				// The top-level variable loop has finished by now, so vars is reused for this
				// row's variables.
				vars = row.getVAR();
				for (int k = 0; vars != null && k < vars.size(); k++) {
					VAR var = vars.get(k);
					if (log.isDebugEnabled()) {
						log.debug(var.getNAME() + "=<" + var.getContent() + ">");
					}
					request.addToMsgRec(rowsetName, var.getNAME(), var.getContent());
				}
			}
		}
		
		List<Attachment> attachments = dsimsg.getAttachment();
		if (attachments.size() > 0 && log.isDebugEnabled()) {
			log.debug("*****ATTACHMENTS*****");
		}
		// Each attachment is read fully into memory, at most CHUNK_SIZE bytes per read; a
		// 20000-byte stream takes at least three reads, for example 8192, 8192 and 3616 bytes.
		for (int i = 0; attachments != null && i < attachments.size(); i++) {
			Attachment atc = attachments.get(i);
			try {
				String name = atc.getName();
				DataHandler dh = atc.getContent();
				InputStream is = new BufferedInputStream(dh.getInputStream(), CHUNK_SIZE);
				int bytesRead = 0;
				byte[] buffer = new byte[CHUNK_SIZE];
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
					bos.write(buffer, 0, bytesRead);
				}
				bos.close();
				is.close();
				request.setAttachment(name, bos.toByteArray());				
			} catch (Exception ex) {
				log.error(Util.stackTrace(ex));
				String message = "Problem processing request attachment: " + " " + atc.getName() + "!";
				String detail = Util.stackTrace(ex);
				DoCallIDSFault fault = new DoCallIDSFault();
				fault.setMessage(message);
				fault.setFaultInfo(detail);
				throw new DoCallIDSFault_Exception(message, fault);
			}
		}
		
		return request;
	}
	
	/**
	 * Rebuilds the reply as a response: plain variables, then rowsets with rows numbered from 1,
	 * then attachments, and finally the Results from marshalResults. Within a row, variables
	 * follow the row map's key order.
	 */
	@SuppressWarnings("unchecked")
	private DoCallIDSResponse marshalResponse(DSIMessage response) throws Exception {
		
		DoCallIDSResponse rsp = new DoCallIDSResponse();
		rsp.setSchemaVersion(SCHEMA_VERSION);
		
		DSIMSG msg = new DSIMSG();
		MSGVARS _vars = new MSGVARS();
		List list = response.getNonRowsetMsgVarNames();
		if (list != null) {
			for (int i = 0; i < list.size(); i ++) {
				String name = (String)list.get(i);
				String value = response.getMsgVar(name);
				VAR var = new VAR();
				var.setNAME(name);
				var.setContent(value);
				_vars.getVAR().add(var);
			}
		}
		
		list = response.getRowsetMsgVarNames();
		if (list != null) {
			for (int i = 0; i < list.size(); i ++) {
				String name = (String)list.get(i);
				List rowset = response.getRowsetFor(name);
				ROWSET _rowset = new ROWSET();
				_rowset.setNAME(name);
				for (int j = 0; j < rowset.size(); j ++) {
					Map row = (Map)rowset.get(j);
					ROW _row = new ROW();
					// Rows are numbered from one by position, so the third row in the list gets
					// NUM 3.
					_row.setNUM(j+1);
					Iterator it  = row.keySet().iterator();
					while (it.hasNext()) {
						String _name = (String)it.next();
						String _value = (String)row.get(_name);
						VAR var = new VAR();
						var.setNAME(_name);
						var.setContent(_value);
						_row.getVAR().add(var);
					}
					_rowset.getROW().add(_row);
				}
				_vars.getROWSET().add(_rowset);
			}
		}
		
		msg.setMSGVARS(_vars);
		
		Map attachments = response.getAllAttachments();
		if (attachments != null) {
			Iterator it = attachments.keySet().iterator();
			while (it.hasNext()) {
				String name = (String)it.next();
				Object value = attachments.get(name);
				Attachment attachment = new Attachment();
				attachment.setName(name);
				// Binary attachments are wrapped as they are, while text attachments are first
				// encoded as ISO-8859-1, one byte per character; both are labelled
				// application/octet-stream.
				if (response.isAttachmentBinaryType(name)) {
					ByteArrayDataSource ds = new ByteArrayDataSource((byte[])value, "application/octet-stream");
					DataHandler dh = new DataHandler(ds);
					attachment.setContent(dh);
				} else {
					byte[] bytes = null;
					try {
						bytes = ((String)value).getBytes("ISO-8859-1");
					} catch (UnsupportedEncodingException ex) {
						bytes = ((String)value).getBytes();
					}
					ByteArrayDataSource ds = new ByteArrayDataSource(bytes, "application/octet-stream");
					DataHandler dh = new DataHandler(ds);
					attachment.setContent(dh);
				}
				msg.getAttachment().add(attachment);
			}
		}
		rsp.setDSIMSG(msg);
		
		Results results = this.marshalResults(response);
		rsp.setResults(results);
		
		return rsp;
	}

	
	/**
	 * Result is 1 when an ERRORS rowset exists or RESULTS is present and not SUCCESS in any case,
	 * else 0, including when RESULTS is missing. For example RESULTS "success" with no ERRORS
	 * gives 0, and RESULTS "FAIL" gives 1.
	 */
	private Results marshalResults(DSIMessage response) throws Exception {
		
		Results results = new Results();
		@SuppressWarnings("unchecked")
		List rowset = response.getRowsetFor("ERRORS");
		String resultsText = response.getMsgVar("RESULTS");
		int result = 0;
		if ((rowset != null) || (resultsText != null && !resultsText.equalsIgnoreCase("SUCCESS"))) {
			result = 1;
		}
		results.setResult(result);
		
		if (rowset != null) {
			System.out.println("*****We have an errors rowset.");
			Errors errors = new Errors();
			for (int i = 0; i < rowset.size(); i++) {
				System.out.println("*****We have a row.");
				@SuppressWarnings("unchecked")
				Map row = (Map)rowset.get(i);
				Iterator it = row.keySet().iterator();
				while (it.hasNext()) {
					// Every value in every ERRORS row is looked up as an error code, whatever the
					// key it is stored under.
					String key = (String)it.next();
					String value = (String)row.get(key);
					String expression = "//ERRORCODES/CODE[@VALUE='" + value + "']";
					System.out.println("*****expression=<" + expression + ">");
					// getErrorsSource returns a new InputSource on every call, so errors.xml is
					// read again for each code looked up.
					NodeList list = (NodeList)getXPathProcessor().evaluate(expression, getErrorsSource(), XPathConstants.NODESET);
					if (list != null) {
						System.out.println("*****We have a list.");
						// Only the first matching CODE element is used, and a code with no match
						// in errors.xml adds no Error.
						Node node = list.item(0);
						if (node != null) {
							System.out.println("******We have a node.");
							com.oracle.webservices.documaker.Error error = new com.oracle.webservices.documaker.Error();
							error.setCode(value);
							NodeList list2 = node.getChildNodes();
							for (int j = 0; list2 != null && j < list2.getLength(); j++) {
								System.out.println("*****We have children.");
								Node n = list2.item(j);
								if (n != null && n.getNodeType() == Node.ELEMENT_NODE) {
									System.out.println("*****We have a child node.");									
									String name = n.getLocalName();
									if (name != null) {
										System.out.println("*****Processing name <" + name + ">.");
										if (name.equalsIgnoreCase("SEVERITY")) {
											error.setSeverity(trimCRLF(n.getTextContent()));
										} else if (name.equalsIgnoreCase("CATEGORY")) {
											error.setCategory(trimCRLF(n.getTextContent()));
										} else if (name.equalsIgnoreCase("DESCRIPTION")) {
											// The description text may hold placeholders, which
											// getDescription fills from the response's rowsets.
											error.setDescription(getDescription(trimCRLF(n.getTextContent()), response));
										} else if (name.equalsIgnoreCase("CAUSE")) {
											// Builds one Diagnosis per CAUSE element: text nodes
											// directly under it are joined to form the cause, and
											// the text of a REMEDY child becomes the remedy, with
											// a later REMEDY replacing an earlier one.
											Diagnosis diagnosis = new Diagnosis();
											NodeList list3 = n.getChildNodes();
											StringBuffer sb = new StringBuffer();
											for (int k = 0; list3 != null && k < list3.getLength(); k ++) {
												Node child = list3.item(k);
												if (child != null) {
													if (child.getNodeType() == Node.ELEMENT_NODE) {
														String childName = child.getLocalName();
														if (childName.equalsIgnoreCase("REMEDY")) {
															diagnosis.setRemedy(child.getTextContent());
														}
													} else if (child.getNodeType() == Node.TEXT_NODE) {
														sb.append(trimCRLF(child.getTextContent()));
													}
												}
											}
											diagnosis.setCause(trimCRLF(sb.toString()));
											error.getDiagnosis().add(diagnosis);
										}
									}
								}
							}
							errors.getError().add(error);
						}
					}
				}
			}
			// The Errors element is attached only when at least one code was found in errors.xml.
			if (errors.getError().size() > 0) {
				results.setErrors(errors);
			}
		}
		return results;
	}
	
	private InputSource getErrorsSource() {
		return new InputSource(Thread.currentThread().getContextClassLoader().getResourceAsStream("errors.xml"));		
	}
	
	/**
	 * Builds the XPath processor once and returns the same one to every later caller on this
	 * instance.
	 */
	private XPath getXPathProcessor() {
		if (xPath == null) {
			xPath = XPathFactory.newInstance().newXPath();
		}	
		return xPath;
	}
	
	/**
	 * Strips trailing carriage returns and line feeds, then surrounding whitespace; for example "
	 * Bad input \r\n" becomes "Bad input".
	 */
	private String trimCRLF(String text) {
		while (text.endsWith("\r") || text.endsWith("\n")) {
			text = text.substring(0, text.length() - 1);
		}
		return text.trim();
	}
	
	@SuppressWarnings({ "unchecked" })
	private String getDescription(String text, DSIMessage response) {
		System.out.println("******text=<" + text + ">");
		StringBuffer sb = new StringBuffer(512);
		String space = " ";
		String[] tokens = text.split(space);
		for (int i = 0; tokens != null && i < tokens.length; i++) {
			if (tokens[i].startsWith("//")) {
				System.out.println("tokens[i]=<" + tokens[i] + ">");
				// Splitting on // yields an empty first part followed by, in the example,
				// ROWSET[@NAME="POL"] and VAR[@NAME="NUM"].
				String[] params = tokens[i].split("//");
				String rowset = null;
				String variable = null;
				for (int j = 0; params != null && j < params.length; j++) {
					if (params[j].startsWith("ROWSET[@NAME=\"")) {
						rowset = params[j].substring("ROWSET[@NAME=\"".length(), params[j].indexOf("\"]"));
						System.out.println("*****rowset=<" + rowset + ">");
					}
					if (params[j].startsWith("VAR[@NAME=\"")) {
						variable = params[j].substring("VAR[@NAME=\"".length(), params[j].indexOf("\"]"));						
						System.out.println("*****variable=<" + variable + ">");
					}
					// As soon as both names are known the lookup runs and the loop ends, so any
					// further parts of the token are ignored.
					if (rowset != null && variable != null) {
						List list = response.getRowsetFor(rowset);
						if (list != null) {
							// Only the rowset's first row is consulted.
							Map row = (Map)list.get(0);
							if (row != null) {
								Iterator it = row.keySet().iterator();
								while (it.hasNext()) {
									String name = (String)it.next();
									if (name.equals(variable)) {
										String value = (String)row.get(name);
										sb.append(value);
										break;
									}
								}
							}
						}
						break;
					}					
				}				
			} else {
				sb.append(tokens[i]);
			} 	
			sb.append(space);
		}
		
		return sb.toString().trim();
		
	}
	
}
