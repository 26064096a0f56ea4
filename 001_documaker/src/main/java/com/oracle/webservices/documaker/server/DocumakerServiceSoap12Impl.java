/*
 * Publishes a JAX-WS endpoint that takes SOAP 1.2 requests over HTTP and hands each one unchanged
 * to the inherited DocumakerService logic, returning whatever that logic returns. The class adds
 * no behaviour of its own. It only fixes the service and port names, the binding, attachment
 * handling, handler chain and schema validation that the runtime applies around that base call.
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
 * The service and port names must match entries in the WSDL file, which all four endpoint classes
 * here share. With an MTOM threshold of 3000, binary content of 3000 bytes or more goes out as a
 * separate attachment and smaller content stays inline.
 */
@WebService(
                      name = "DocumakerServiceSoap12PortType",
                      targetNamespace = "http://oracle.com/webservices/documaker", 
                      serviceName = "DocumakerServiceSoap12",
                      portName = "DocumakerServiceSoap12Port",
                      wsdlLocation = "WEB-INF/wsdl/DocumakerService.wsdl")
@HandlerChain(file="handlers.xml")
@MTOM(enabled=true,threshold=3000)
@BindingType(value="http://www.w3.org/2003/05/soap/bindings/HTTP/")
@SchemaValidation(handler = SchemaValidationErrorHandler.class)
public class DocumakerServiceSoap12Impl extends DocumakerService{
	public DocumakerServiceSoap12Impl(){
		// Passes this class's own fully qualified name up, so the base constructor receives a
		// value that differs per endpoint class.
		super(DocumakerServiceSoap12Impl.class.getName());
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
		// Bare style makes the request element the whole SOAP body, so parameters is the complete
		// DoCallIDSRequest. A DoCallIDSFault_Exception thrown by the base call propagates to the
		// runtime, which turns it into a SOAP fault.
		return super.doCallIDS(parameters);
	}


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
