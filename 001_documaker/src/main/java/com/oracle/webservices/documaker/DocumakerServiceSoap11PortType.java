/*
 * Declares the operations of the DocumakerServiceSoap11Port endpoint, which the proxy returned by
 * getDocumakerServiceSoap11Port implements. doCallIDS is request-response: it sends a
 * DoCallIDSRequest, returns a DoCallIDSResponse and raises DoCallIDSFault_Exception for a
 * DoCallIDSFault detail. doCallIDSOneWay sends a DoCallIDSOneWayRequest and returns nothing.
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
 * With BARE style the single parameter and the result are the message body elements themselves,
 * named by WebParam and WebResult.
 */
@WebService(name = "DocumakerServiceSoap11PortType", targetNamespace = "http://oracle.com/webservices/documaker")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({
    // Brings ObjectFactory into the JAXB context built for this interface's message classes.
    ObjectFactory.class
})
public interface DocumakerServiceSoap11PortType {


    /**
     * 
     * @param doCallIDSRequest
     * @return
     *     returns com.oracle.webservices.documaker.DoCallIDSResponse
     * @throws DoCallIDSFault_Exception
     */
    @WebMethod(action = "doCallIDS")
    @WebResult(name = "DoCallIDSResponse", targetNamespace = "http://oracle.com/webservices/documaker", partName = "DoCallIDSResponse")
    public DoCallIDSResponse doCallIDS(
        @WebParam(name = "DoCallIDSRequest", targetNamespace = "http://oracle.com/webservices/documaker", partName = "DoCallIDSRequest")
        DoCallIDSRequest doCallIDSRequest)
        throws DoCallIDSFault_Exception
    ;

    /**
     * 
     * @param doCallIDSOneWayRequest
     */
    @WebMethod(action = "doCallIDSOneWay")
    @Oneway
    public void doCallIDSOneWay(
        @WebParam(name = "DoCallIDSOneWayRequest", targetNamespace = "http://oracle.com/webservices/documaker", partName = "DoCallIDSOneWayRequest")
        DoCallIDSOneWayRequest doCallIDSOneWayRequest);

}
