/*
 * Declares the endpoint interface that DocumakerServiceSoap12WSRM proxies implement. Its two bare
 * document/literal operations share their request, response and fault types with the other port
 * types, so callers build the same request objects for this port.
 */
package com.oracle.webservices.documaker;

import javax.jws.Oneway;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Naming ObjectFactory pulls the package's element declarations into the JAXB context. BARE sends
 * each parameter as the SOAP body element itself.
 */
@WebService(targetNamespace = "http://oracle.com/webservices/documaker", name = "DocumakerServiceSoap12WSRMPortType")
@XmlSeeAlso({ObjectFactory.class})
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface DocumakerServiceSoap12WSRMPortType {

    // Request-response: the call waits for DoCallIDSResponse, and a mapped SOAP fault becomes
    // DoCallIDSFault_Exception.
    @WebMethod(action = "doCallIDS")
    @WebResult(name = "DoCallIDSResponse", targetNamespace = "http://oracle.com/webservices/documaker", partName = "DoCallIDSResponse")
    public DoCallIDSResponse doCallIDS(
        @WebParam(partName = "DoCallIDSRequest", name = "DoCallIDSRequest", targetNamespace = "http://oracle.com/webservices/documaker")
        DoCallIDSRequest doCallIDSRequest
    ) throws DoCallIDSFault_Exception;

    // One-way: the call returns after sending, and no result or fault comes back.
    @Oneway
    @WebMethod(action = "doCallIDSOneWay")
    public void doCallIDSOneWay(

        @WebParam(partName = "DoCallIDSOneWayRequest", name = "DoCallIDSOneWayRequest", targetNamespace = "http://oracle.com/webservices/documaker")
        DoCallIDSOneWayRequest doCallIDSOneWayRequest
    );
}
