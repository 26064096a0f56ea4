/*
 * Defines a further SOAP 1.2 HTTP endpoint that differs from the others in this package only by
 * its service, port and port-type names. Each request passes through the handlers.xml chain and
 * schema validation, is forwarded to DocumakerService unchanged, and any result or fault goes back
 * the same way. The class holds no state, and no steps have to be called in any set order.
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
 * serviceName and portName have to name a service and port present in the WSDL file given by
 * wsdlLocation, or deployment fails. MTOM sends binary content of at least 3000 bytes as an
 * attachment instead of inline base64.
 */
@WebService(
                      name = "DocumakerServiceSoap12WSRMAsyncBPELPortType",
                      targetNamespace = "http://oracle.com/webservices/documaker", 
                      serviceName = "DocumakerServiceSoap12WSRMAsyncBPEL",
                      portName = "DocumakerServiceSoap12WSRMAsyncBPELPort",
                      wsdlLocation = "WEB-INF/wsdl/DocumakerService.wsdl")
@HandlerChain(file="handlers.xml")
@MTOM(enabled=true,threshold=3000)
@BindingType(value="http://www.w3.org/2003/05/soap/bindings/HTTP/")
@SchemaValidation(handler = SchemaValidationErrorHandler.class)
public class DocumakerServiceSoap12WSRMAsyncBPELImpl extends DocumakerService{
	public DocumakerServiceSoap12WSRMAsyncBPELImpl(){
		// The base constructor gets this class's fully qualified name, the only value that varies
		// between these endpoint subclasses.
		super(DocumakerServiceSoap12WSRMAsyncBPELImpl.class.getName());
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
		// Bare style delivers the DoCallIDSRequest element itself as parameters. The return value
		// and any DoCallIDSFault_Exception come straight from the base implementation, and the
		// runtime maps that exception to a SOAP fault.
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
