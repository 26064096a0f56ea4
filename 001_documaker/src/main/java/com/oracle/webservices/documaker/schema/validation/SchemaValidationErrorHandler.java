/*
 * Collects schema-validation problems for a request: each callback stores its SAXParseException in
 * the packet's invocation properties, where DocumakerService finds it through the message context
 * under these string keys.
 */
package com.oracle.webservices.documaker.schema.validation;

import com.sun.xml.ws.developer.ValidationErrorHandler;

import org.xml.sax.SAXParseException;

public class SchemaValidationErrorHandler extends ValidationErrorHandler {

	public static final String WARNING = "Warning";
	public static final String ERROR = "Error";
	public static final String FATAL_ERROR = "Fatal Error";

	public void warning(SAXParseException exception) {
		packet.invocationProperties.put(WARNING, exception);
	}

	public void error(SAXParseException exception) {
		packet.invocationProperties.put(ERROR, exception);
	}

	public void fatalError(SAXParseException exception) {
		packet.invocationProperties.put(ERROR, exception);
	}

}
