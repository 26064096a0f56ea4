/*
 * Declares the endpoint interface for DocumakerServiceSoap12WSRMAsyncBPELPortType. It uses the
 * same two bare document/literal operations and message types as the other port types, so clients
 * of the AsyncBPEL service send DoCallIDSRequest or DoCallIDSOneWayRequest objects and get
 * DoCallIDSResponse back.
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
 * ObjectFactory is named so JAXB also binds the Result and DoCallIDSFault elements. Bare style
 * sends the parameter as the whole body.
 */
@WebService(targetNamespace = "http://oracle.com/webservices/documaker", name = "DocumakerServiceSoap12WSRMAsyncBPELPortType")
@XmlSeeAlso({ObjectFactory.class})
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface DocumakerServiceSoap12WSRMAsyncBPELPortType {

    // Blocks for the DoCallIDSResponse element. A mapped fault arrives as
    // DoCallIDSFault_Exception.
    @WebMethod(action = "doCallIDS")
    @WebResult(name = "DoCallIDSResponse", targetNamespace = "http://oracle.com/webservices/documaker", partName = "DoCallIDSResponse")
    public DoCallIDSResponse doCallIDS(
        @WebParam(partName = "DoCallIDSRequest", name = "DoCallIDSRequest", targetNamespace = "http://oracle.com/webservices/documaker")
        DoCallIDSRequest doCallIDSRequest
    ) throws DoCallIDSFault_Exception;

    // One-way: no response message is expected, so the method returns void and throws no checked
    // exception.
    @Oneway
    @WebMethod(action = "doCallIDSOneWay")
    public void doCallIDSOneWay(

        @WebParam(partName = "DoCallIDSOneWayRequest", name = "DoCallIDSOneWayRequest", targetNamespace = "http://oracle.com/webservices/documaker")
        DoCallIDSOneWayRequest doCallIDSOneWayRequest
    );
}
