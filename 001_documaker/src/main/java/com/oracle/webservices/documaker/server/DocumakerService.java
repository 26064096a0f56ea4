/*
 * Shared request handling for the SOAP endpoint classes: each operation rejects a null request,
 * then looks in the message context for a SAXParseException stored by
 * SchemaValidationErrorHandler, and only then passes the request to a Proxy built from the service
 * name. The two-way operation answers each rejection with a DoCallIDSFault_Exception, while the
 * one-way operation logs and returns. log4j is configured once, when the class is loaded.
 */
package com.oracle.webservices.documaker.server;

import com.zendator.util.Util;
import com.oracle.webservices.documaker.DoCallIDSFault;
import com.oracle.webservices.documaker.DoCallIDSFault_Exception;
import com.oracle.webservices.documaker.DoCallIDSOneWayRequest;
import com.oracle.webservices.documaker.DoCallIDSRequest;
import com.oracle.webservices.documaker.DoCallIDSResponse;
import com.oracle.webservices.documaker.ids.Proxy;
import com.oracle.webservices.documaker.schema.validation.SchemaValidationErrorHandler;

import java.net.URL;

import javax.annotation.Resource;
import javax.xml.ws.WebServiceContext;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.xml.sax.SAXParseException;

public class DocumakerService {

	/**
	 * Injected by the JAX-WS runtime; its message context carries what the validation handler
	 * stored for the request.
	 */
	@Resource
	private WebServiceContext context;
	
	// Setup logger
	private static Logger log = Logger.getLogger(DocumakerService.class.getName());

	// Reference to the proxy
	private Proxy proxy;
	private String serviceName;

	// Initializing log4j
	static
	{
		// Exceptions are swallowed so that class initialisation cannot fail with
		// ExceptionInInitializerError.
		try {
			URL url = Thread.currentThread().getContextClassLoader().getResource("log4j.xml");
			DOMConfigurator.configure(url);
			if (log.isDebugEnabled()) {
				try {
					log.debug(Thread.currentThread().getContextClassLoader().toString());
				} catch (Exception e) {
					;
				}
			}
		} catch (Exception e) {
			;
		}
	}
	
	/**
	 * Each instance builds its own Proxy; subclasses pass their class name, which also prefixes
	 * the debug messages.
	 */
	public DocumakerService(String serviceName) {
		this.serviceName = serviceName;
		// Initialize the proxy
		proxy = new Proxy(serviceName);
	}

	/**
	 * Each check throws, so one call raises at most one fault: null payload first, then a stored
	 * error, then a fatal error; only a request passing all three reaches the proxy.
	 */
	public DoCallIDSResponse doCallIDS(DoCallIDSRequest req) throws 
					DoCallIDSFault_Exception
	{
		
		if (log.isDebugEnabled())
		{
			log.debug("*****" + serviceName + " - Calling doCallIDS.");
		}
		
		if(req == null)
		{
					
			String message = "Invalid request payload!";
			String detail = "Unable to unmarshall request payload!";
			
			DoCallIDSFault fault = new DoCallIDSFault();
			fault.setMessage(message);
			fault.setFaultInfo(detail);
			
			log.error("*****" + message);
					
			throw new DoCallIDSFault_Exception(message, fault);		
					
		}
		
		SAXParseException ex;
		
		// The validator's message becomes faultInfo, so the caller sees what failed, while the
		// fault message stays fixed text.
		ex = (SAXParseException)context.getMessageContext().get(SchemaValidationErrorHandler.ERROR);
		if(ex != null)
		{
					
			String message = "Unable to validate request payload!";
			String detail = ex.getMessage();
			
			DoCallIDSFault fault = new DoCallIDSFault();
			fault.setMessage(message);
			fault.setFaultInfo(detail);
					
			throw new DoCallIDSFault_Exception(message, fault);		
					
		}

		ex = (SAXParseException)context.getMessageContext().get(SchemaValidationErrorHandler.FATAL_ERROR);
		if(ex != null)
		{
					
			String message = "Unable to validate request payload!";
			String detail = ex.getMessage();
			
			DoCallIDSFault fault = new DoCallIDSFault();
			fault.setMessage(message);
			fault.setFaultInfo(detail);
					
			throw new DoCallIDSFault_Exception(message, fault);		
					
		}

		return proxy.processRequest(req, context);
		
	}

	/**
	 * Runs the same checks as doCallIDS, but a one-way call has no reply, so failures are only
	 * logged.
	 */
	public void doCallIDSOneWay(DoCallIDSOneWayRequest req)
	{
				
		if (log.isDebugEnabled())
		{
			log.debug("*****" + serviceName + " - Calling doCallIDSOneWay.");
		}
		
		if(req == null)
		{
					
			String message = "Invalid request payload!";
			
			log.error("*****" + message);
					
			return;		
					
		}
		
		SAXParseException ex;
		
		ex = (SAXParseException)context.getMessageContext().get(SchemaValidationErrorHandler.ERROR);
		if(ex != null)
		{
					
			log.error(Util.stackTrace(ex));
					
			return;		
					
		}

		ex = (SAXParseException)context.getMessageContext().get(SchemaValidationErrorHandler.FATAL_ERROR);
		if(ex != null)
		{
					
			log.error(Util.stackTrace(ex));
					
			return;		
					
		}

		// Caught so that no proxy exception leaves the one-way call.
		try {
			proxy.processRequest(req, context);
		
		} catch(Exception e) {
			
			log.error(Util.stackTrace(e));
			
		}

	}

}
