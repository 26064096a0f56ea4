/*
 * Declares the operations that a client proxy for the SOAP 1.1 WSRM port exposes. JAX-WS reads the
 * annotations to turn each method call into a SOAP message. doCallIDS is a request-response call
 * that returns DoCallIDSResponse or throws DoCallIDSFault_Exception when the service replies with
 * a fault. doCallIDSOneWay is marked Oneway: it returns void, and the caller gets no response or
 * fault back.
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
 * Must match the WSDL portType name and namespace. BARE parameter style sends the single parameter
 * object directly as the SOAP body element, so the request classes must map to those elements.
 */
@WebService(name = "DocumakerServiceSoap11WSRMPortType",
            targetNamespace = "http://oracle.com/webservices/documaker")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({
            // Registers ObjectFactory with JAXB so the element types it creates are known when
            // messages are marshalled and unmarshalled.
            com.oracle.webservices.documaker.ObjectFactory.class
            })
public interface DocumakerServiceSoap11WSRMPortType {


    /**
     * 
     * @param doCallIDSRequest
     * @return
     *     returns com.oracle.webservices.documaker.DoCallIDSResponse
     * @throws DoCallIDSFault_Exception
     */
    @WebMethod(action = "doCallIDS")
    @WebResult(name = "DoCallIDSResponse",
               targetNamespace = "http://oracle.com/webservices/documaker",
               partName = "DoCallIDSResponse")
    public DoCallIDSResponse doCallIDS(@WebParam(name = "DoCallIDSRequest",
                                                 targetNamespace =
                                                 "http://oracle.com/webservices/documaker",
                                                 partName =
                                                 "DoCallIDSRequest")
                                       DoCallIDSRequest doCallIDSRequest) throws DoCallIDSFault_Exception;

    /**
     * 
     * @param doCallIDSOneWayRequest
     */
    @WebMethod(action = "doCallIDSOneWay")
    @Oneway
    public void doCallIDSOneWay(@WebParam(name =
                                          "DoCallIDSOneWayRequest",
                                          targetNamespace =
                                          "http://oracle.com/webservices/documaker",
                                          partName =
                                          "DoCallIDSOneWayRequest")
                                DoCallIDSOneWayRequest doCallIDSOneWayRequest);

}
