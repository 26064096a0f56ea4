package com.oracle.webservices.documaker;

import javax.xml.ws.WebFault;

/**
 * Thrown by doCallIDS when the service replies with this fault. The parsed detail element is
 * available from getFaultInfo.
 */
@WebFault(name = "DoCallIDSFault", targetNamespace = "http://oracle.com/webservices/documaker")
public class DoCallIDSFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private DoCallIDSFault faultInfo;

    /**
     * 
     * @param faultInfo
     * @param message
     */
    public DoCallIDSFault_Exception(String message, DoCallIDSFault faultInfo) {
        super(message);
        // faultInfo is stored as given, so getFaultInfo returns null if null was passed.
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @param cause
     * @param faultInfo
     * @param message
     */
    public DoCallIDSFault_Exception(String message, DoCallIDSFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.oracle.webservices.documaker.DoCallIDSFault
     */
    public DoCallIDSFault getFaultInfo() {
        return faultInfo;
    }

}
