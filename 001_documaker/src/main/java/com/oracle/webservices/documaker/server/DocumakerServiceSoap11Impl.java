/*
 * Publishes DocumakerService as the plain SOAP 1.1 endpoint DocumakerServiceSoap11 from the shared
 * WSDL. The overrides add per-operation JAX-WS mappings and pass each request unchanged to the
 * superclass.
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
 * Requests are schema-validated, with problems sent to SchemaValidationErrorHandler for the
 * superclass to check; handlers.xml defines the handler chain; binary data over 3000 bytes goes as
 * MTOM attachments; the binding is SOAP 1.1 over HTTP.
 */
@WebService(
		name = "DocumakerServiceSoap11PortType",
		targetNamespace = "http://oracle.com/webservices/documaker",
		serviceName = "DocumakerServiceSoap11",
		portName = "DocumakerServiceSoap11Port",
		wsdlLocation = "WEB-INF/wsdl/DocumakerService.wsdl"
		)
@SchemaValidation(handler=SchemaValidationErrorHandler.class)
@HandlerChain(file="handlers.xml")
@MTOM(threshold=3000)
@BindingType(value = "http://schemas.xmlsoap.org/wsdl/soap/http")
public class DocumakerServiceSoap11Impl extends DocumakerService {
	
	/**
	 * JAX-WS uses a public no-argument constructor; the class name serves as the service name in
	 * logs and for the Proxy.
	 */
	public DocumakerServiceSoap11Impl() {
		// Pass in service name
		super(DocumakerServiceSoap11Impl.class.getName());
	}
	
	/**
	 * BARE style maps the DoCallIDSRequest element directly to the parameter, with no wrapper
	 * element around it.
	 */
	@Override
	@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
	@Action(input = "doCallIDS")
	@WebMethod(action = "doCallIDS", operationName = "doCallIDS")
	@WebResult(name = "DoCallIDSResponse", targetNamespace = "http://oracle.com/webservices/documaker", partName = "DoCallIDSResponse")
	public DoCallIDSResponse doCallIDS(@WebParam(name = "DoCallIDSRequest", partName = "DoCallIDSRequest", targetNamespace = "http://oracle.com/webservices/documaker") DoCallIDSRequest req) throws DoCallIDSFault_Exception {
		return super.doCallIDS(req);
	}

	@Override
	@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
	@Action(input = "doCallIDSOneWay")
	@WebMethod(action = "doCallIDSOneWay", operationName = "doCallIDSOneWay")
	@Oneway
	public void doCallIDSOneWay(@WebParam(name = "DoCallIDSOneWayRequest", partName = "DoCallIDSOneWayRequest", targetNamespace = "http://oracle.com/webservices/documaker") DoCallIDSOneWayRequest req) {
		super.doCallIDSOneWay(req);
	}

}
