/*
 * Declares the service endpoint interface that a JAX-WS client proxy or server implementation uses
 * for the DocumakerServiceSoap12MTOMPortType port type. It offers one request-response operation
 * and one one-way operation. Both use document/literal bare messages, so each SOAP body is the
 * request element itself.
 */
package com.oracle.webservices.documaker;

import javax.jws.Oneway;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(targetNamespace = "http://oracle.com/webservices/documaker", name = "DocumakerServiceSoap12MTOMPortType")
@XmlSeeAlso({ObjectFactory.class})
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface DocumakerServiceSoap12MTOMPortType {

    // The request is marshalled as a DoCallIDSRequest element and the reply is read from
    // DoCallIDSResponse. A SOAP fault mapped to DoCallIDSFault_Exception reaches the caller as
    // that checked exception.
    @WebMethod(action = "doCallIDS")
    @WebResult(name = "DoCallIDSResponse", targetNamespace = "http://oracle.com/webservices/documaker", partName = "DoCallIDSResponse")
    public DoCallIDSResponse doCallIDS(
        @WebParam(partName = "DoCallIDSRequest", name = "DoCallIDSRequest", targetNamespace = "http://oracle.com/webservices/documaker")
        DoCallIDSRequest doCallIDSRequest
    ) throws DoCallIDSFault_Exception;

    // No response message exists, so neither a result nor a declared fault can come back. JAX-WS
    // requires a one-way method to return void and declare no checked exceptions.
    @Oneway
    @WebMethod(action = "doCallIDSOneWay")
    public void doCallIDSOneWay(

        @WebParam(partName = "DoCallIDSOneWayRequest", name = "DoCallIDSOneWayRequest", targetNamespace = "http://oracle.com/webservices/documaker")
        DoCallIDSOneWayRequest doCallIDSOneWayRequest
    );
}
