/*
 * Declares the endpoint interface for the DocumakerServiceSoap12PortType port type, with the same
 * two operations, message elements and bare document style as the other port types in this
 * package. Client code written against one of them therefore uses the same request objects for
 * this one.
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
 * Listing ObjectFactory brings its element declarations into the JAXB context built for this
 * interface. BARE means the argument is sent directly as the body element.
 */
@WebService(targetNamespace = "http://oracle.com/webservices/documaker", name = "DocumakerServiceSoap12PortType")
@XmlSeeAlso({ObjectFactory.class})
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface DocumakerServiceSoap12PortType {

    // This is a synchronous call: the proxy waits for the DoCallIDSResponse element. A fault
    // mapped to DoCallIDSFault is rethrown as DoCallIDSFault_Exception.
    @WebMethod(action = "doCallIDS")
    @WebResult(name = "DoCallIDSResponse", targetNamespace = "http://oracle.com/webservices/documaker", partName = "DoCallIDSResponse")
    public DoCallIDSResponse doCallIDS(
        @WebParam(partName = "DoCallIDSRequest", name = "DoCallIDSRequest", targetNamespace = "http://oracle.com/webservices/documaker")
        DoCallIDSRequest doCallIDSRequest
    ) throws DoCallIDSFault_Exception;

    // Fire-and-forget: the call returns once the request is sent, and no reply or fault can reach
    // the caller.
    @Oneway
    @WebMethod(action = "doCallIDSOneWay")
    public void doCallIDSOneWay(

        @WebParam(partName = "DoCallIDSOneWayRequest", name = "DoCallIDSOneWayRequest", targetNamespace = "http://oracle.com/webservices/documaker")
        DoCallIDSOneWayRequest doCallIDSOneWayRequest
    );
}
