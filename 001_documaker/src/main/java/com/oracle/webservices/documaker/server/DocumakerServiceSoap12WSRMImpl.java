/*
 * Serves SOAP 1.2 over HTTP under its own service and port names, with the same doCallIDS and
 * doCallIDSOneWay operations as its sibling endpoint classes. Incoming messages run through the
 * handlers.xml chain and are checked against the schema, with failures passed to
 * SchemaValidationErrorHandler. Each valid request is then passed straight to DocumakerService,
 * and its result goes back untouched.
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
 * The runtime finds this serviceName and portName in the WSDL file named by wsdlLocation, so both
 * must match that file exactly. MTOM with a threshold of 3000 moves binary data of 3000 bytes or
 * more into attachments.
 */
@WebService(
                      name = "DocumakerServiceSoap12WSRMPortType",
                      targetNamespace = "http://oracle.com/webservices/documaker", 
                      serviceName = "DocumakerServiceSoap12WSRM",
                      portName = "DocumakerServiceSoap12WSRMPort",
                      wsdlLocation = "WEB-INF/wsdl/DocumakerService.wsdl")
@HandlerChain(file="handlers.xml")
@MTOM(enabled=true,threshold=3000)
@BindingType(value="http://www.w3.org/2003/05/soap/bindings/HTTP/")
@SchemaValidation(handler = SchemaValidationErrorHandler.class)
public class DocumakerServiceSoap12WSRMImpl extends DocumakerService{
	public DocumakerServiceSoap12WSRMImpl(){
		// The base constructor receives this class's own fully qualified name, which is what sets
		// it apart from the other endpoints.
		super(DocumakerServiceSoap12WSRMImpl.class.getName());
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
		// Because of bare style, parameters is the whole request body element. The base result is
		// returned as is, and a DoCallIDSFault_Exception from the base call surfaces to the client
		// as a SOAP fault.
		return super.doCallIDS(parameters);
	}


	/**
	 * A one-way operation has no response message. So this method returns void and declares no
	 * checked exceptions, and problems inside the base call are never sent back to the caller.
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
