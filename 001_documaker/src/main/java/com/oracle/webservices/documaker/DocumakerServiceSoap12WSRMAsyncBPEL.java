/*
 * JAX-WS client Service for DocumakerServiceSoap12WSRMAsyncBPEL, built the same way as the WSRM
 * service class. A static block turns a fixed WSDL file path into a URL once and keeps the URL or
 * the resulting exception. The default constructors then pass that URL to Service through
 * __getWsdlLocation, and the port getters return a proxy implementing
 * DocumakerServiceSoap12WSRMAsyncBPELPortType.
 */
package com.oracle.webservices.documaker;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "DocumakerServiceSoap12WSRMAsyncBPEL", 
                  wsdlLocation = "file:/C:/devtools/tools/java-tools/webservices/myprojects/documakerservice_v2/etc/DocumakerService.wsdl",
                  targetNamespace = "http://oracle.com/webservices/documaker") 
public class DocumakerServiceSoap12WSRMAsyncBPEL extends Service {

    private final static URL WSDL_LOCATION;
    private final static WebServiceException WSDL_EXCEPTION;

    /**
     * This QName is used as the service name by every constructor that is not given one.
     */
    private final static QName SERVICE = new QName("http://oracle.com/webservices/documaker", "DocumakerServiceSoap12WSRMAsyncBPEL");
    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("file:/C:/devtools/tools/java-tools/webservices/myprojects/documakerservice_v2/etc/DocumakerService.wsdl");
        } catch (MalformedURLException ex) {
            // Keeping the error instead of throwing lets the class load even when the path is
            // invalid. Only the constructors that need the fixed URL then fail.
            e = new WebServiceException(ex);
        }
        // Final statics need a single assignment each, so the try block fills locals first. On
        // success the exception stays null, and on failure the URL stays null.
        WSDL_LOCATION = url;
        WSDL_EXCEPTION = e;
    }

    public DocumakerServiceSoap12WSRMAsyncBPEL() {
        // A bad fixed URL surfaces here as the WebServiceException stored at class load.
        super(__getWsdlLocation(), SERVICE);
    }

    public DocumakerServiceSoap12WSRMAsyncBPEL(WebServiceFeature ... features) {
        // The features are passed on to the base Service along with the fixed URL, after the same
        // stored-error check.
        super(__getWsdlLocation(), SERVICE, features);
    }

    public DocumakerServiceSoap12WSRMAsyncBPEL(URL wsdlLocation) {
        // Supplying a URL avoids the fixed file path entirely, and no stored error is consulted.
        super(wsdlLocation, SERVICE);
    }

    public DocumakerServiceSoap12WSRMAsyncBPEL(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public DocumakerServiceSoap12WSRMAsyncBPEL(URL wsdlLocation, QName serviceName) {
        // Both the WSDL and the service name come from the caller, so SERVICE is not used.
        super(wsdlLocation, serviceName);
    }

    public DocumakerServiceSoap12WSRMAsyncBPEL(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }    




    /**
     *
     * @return
     *     returns DocumakerServiceSoap12WSRMAsyncBPELPortType
     */
    @WebEndpoint(name = "DocumakerServiceSoap12WSRMAsyncBPELPort")
    public DocumakerServiceSoap12WSRMAsyncBPELPortType getDocumakerServiceSoap12WSRMAsyncBPELPort() {
        // This QName must match the port element declared under this service in the WSDL.
        return super.getPort(new QName("http://oracle.com/webservices/documaker", "DocumakerServiceSoap12WSRMAsyncBPELPort"), DocumakerServiceSoap12WSRMAsyncBPELPortType.class);
    }

    /**
     * 
     * @param features
     *            A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns DocumakerServiceSoap12WSRMAsyncBPELPortType
     */
    @WebEndpoint(name = "DocumakerServiceSoap12WSRMAsyncBPELPort")
    public DocumakerServiceSoap12WSRMAsyncBPELPortType getDocumakerServiceSoap12WSRMAsyncBPELPort(WebServiceFeature... features) {
        // Same lookup as the no-argument getter, with the caller's features applied to the
        // returned proxy.
        return super.getPort(new QName("http://oracle.com/webservices/documaker", "DocumakerServiceSoap12WSRMAsyncBPELPort"), DocumakerServiceSoap12WSRMAsyncBPELPortType.class, features);
    }

    private static URL __getWsdlLocation() {
        // Rethrows the same exception object each time the fixed URL is needed.
        if (WSDL_EXCEPTION != null) {
            throw WSDL_EXCEPTION;
        }
        return WSDL_LOCATION;
    }

}
