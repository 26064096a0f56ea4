/*
 * Exposes the same two operations as DocumakerServiceSoap12Impl, a request-response call and a
 * one-way call, but under its own service and port names. Requests arrive as SOAP 1.2 over HTTP,
 * pass through the handlers.xml chain and schema validation, and then go straight to
 * DocumakerService with no change. The class itself keeps no state and adds no logic.
 */
package com.oracle.webservices.documaker.server;

import com.oracle.webservices.documaker.DoCallIDSFault_Exception;
import com.oracle.webservices.documaker.DoCallIDSOneWayRequest;
import com.oracle.webservices.documaker.DoCallIDSRequest;
import com.oracle.webservices.documaker.DoCallIDSResponse;
import com.oracle.webservices.documaker.schema.validation.SchemaValidationErrorHandler;
import com.sun.xml.ws.developer.SchemaValidation;

import javax.jws.HandlerChain;
import javax.jws.Oneway;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.Action;
import javax.xml.ws.BindingType;
import javax.xml.ws.soap.MTOM;

/**
 * When wsdlLocation is given, the runtime looks up this serviceName and portName in that WSDL
 * file. A mismatch there stops the endpoint from deploying. MTOM turns binary parts of 3000 bytes
 * or more into attachments.
 */
@WebService(
                      name = "DocumakerServiceSoap12MTOMPortType",
                      targetNamespace = "http://oracle.com/webservices/documaker", 
                      serviceName = "DocumakerServiceSoap12MTOM",
                      portName = "DocumakerServiceSoap12MTOMPort",
                      wsdlLocation = "WEB-INF/wsdl/DocumakerService.wsdl")
@HandlerChain(file="handlers.xml")
@MTOM(enabled=true,threshold=3000)
@BindingType(value="http://www.w3.org/2003/05/soap/bindings/HTTP/")
@SchemaValidation(handler = SchemaValidationErrorHandler.class)
public class DocumakerServiceSoap12MTOMImpl extends DocumakerService{
	public DocumakerServiceSoap12MTOMImpl(){
		// Hands its own class name to the base constructor, which tells this endpoint apart from
		// the other subclasses.
		super(DocumakerServiceSoap12MTOMImpl.class.getName());
	}

	/*
	We need to override the annotations on the base abstract class. 
	*/

	@SOAPBinding(parameterStyle=SOAPBinding.ParameterStyle.BARE)
	@Override
	@Action(input="doCallIDS",output="")
	@WebMethod(action="doCallIDS",operationName = "doCallIDS")
	@WebResult(name = "DoCallIDSResponse", targetNamespace = "http://oracle.com/webservices/documaker", partName = "DoCallIDSResponse")
	public DoCallIDSResponse doCallIDS(
	    @WebParam(partName = "DoCallIDSRequest", name = "DoCallIDSRequest", targetNamespace = "http://oracle.com/webservices/documaker")
	    DoCallIDSRequest parameters
	) throws DoCallIDSFault_Exception { 
		// Under bare style, parameters is the full body element rather than an unwrapped argument
		// list. Faults raised in the base call pass through untouched and reach the caller as SOAP
		// faults.
		return super.doCallIDS(parameters);
	}


	/**
	 * The runtime sends no reply for a one-way operation. For that reason the method must be void
	 * and may declare no checked exceptions, and errors in the base call go unseen by the client.
	 */
	@SOAPBinding(parameterStyle=SOAPBinding.ParameterStyle.BARE)
	@Override
	@Action(input="doCallIDSOneWay")
	@WebMethod(action="doCallIDSOneWay",operationName = "doCallIDSOneWay")
	@Oneway
	public void doCallIDSOneWay(
	    @WebParam(partName = "DoCallIDSOneWayRequest", name = "DoCallIDSOneWayRequest", targetNamespace = "http://oracle.com/webservices/documaker")
	    DoCallIDSOneWayRequest parameters
	) { 
		super.doCallIDSOneWay(parameters);
	}

}
