/*
 * Client-side JAX-WS Service for DocumakerServiceSoap12WSRM. A static initializer parses a fixed
 * WSDL file URL once and keeps either the URL or the parse error. The constructors without a URL
 * read it through __getWsdlLocation, which rethrows that error. Both
 * getDocumakerServiceSoap12WSRMPort methods ask the base Service for a proxy implementing
 * DocumakerServiceSoap12WSRMPortType.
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

@WebServiceClient(name = "DocumakerServiceSoap12WSRM", 
                  wsdlLocation = "file:/C:/devtools/tools/java-tools/webservices/myprojects/documakerservice_v2/etc/DocumakerService.wsdl",
                  targetNamespace = "http://oracle.com/webservices/documaker") 
public class DocumakerServiceSoap12WSRM extends Service {

    /**
     * This field is null only when the fixed URL failed to parse.
     */
    private final static URL WSDL_LOCATION;
    private final static WebServiceException WSDL_EXCEPTION;

    private final static QName SERVICE = new QName("http://oracle.com/webservices/documaker", "DocumakerServiceSoap12WSRM");
    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("file:/C:/devtools/tools/java-tools/webservices/myprojects/documakerservice_v2/etc/DocumakerService.wsdl");
        } catch (MalformedURLException ex) {
            // The checked MalformedURLException is wrapped in an unchecked WebServiceException so
            // it can be kept and thrown later from a constructor instead of stopping class
            // initialisation.
            e = new WebServiceException(ex);
        }
        // The locals let each final static be assigned exactly once, and exactly one of the two
        // ends non-null.
        WSDL_LOCATION = url;
        WSDL_EXCEPTION = e;
    }

    public DocumakerServiceSoap12WSRM() {
        // If the fixed URL was malformed, this throws the stored WebServiceException before the
        // base Service reads anything.
        super(__getWsdlLocation(), SERVICE);
    }

    public DocumakerServiceSoap12WSRM(WebServiceFeature ... features) {
        super(__getWsdlLocation(), SERVICE, features);
    }

    /**
     * A caller-supplied WSDL URL bypasses the fixed location and its stored error, while the
     * service name stays SERVICE.
     */
    public DocumakerServiceSoap12WSRM(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public DocumakerServiceSoap12WSRM(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SERVICE, features);
    }

    /**
     * Lets the caller pick which service QName in the given WSDL to bind.
     */
    public DocumakerServiceSoap12WSRM(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public DocumakerServiceSoap12WSRM(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }    




    /**
     *
     * @return
     *     returns DocumakerServiceSoap12WSRMPortType
     */
    @WebEndpoint(name = "DocumakerServiceSoap12WSRMPort")
    public DocumakerServiceSoap12WSRMPortType getDocumakerServiceSoap12WSRMPort() {
        // The port QName must name a port of this service in the WSDL for the base Service to
        // build the proxy.
        return super.getPort(new QName("http://oracle.com/webservices/documaker", "DocumakerServiceSoap12WSRMPort"), DocumakerServiceSoap12WSRMPortType.class);
    }

    /**
     * 
     * @param features
     *            A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns DocumakerServiceSoap12WSRMPortType
     */
    @WebEndpoint(name = "DocumakerServiceSoap12WSRMPort")
    public DocumakerServiceSoap12WSRMPortType getDocumakerServiceSoap12WSRMPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://oracle.com/webservices/documaker", "DocumakerServiceSoap12WSRMPort"), DocumakerServiceSoap12WSRMPortType.class, features);
    }

    private static URL __getWsdlLocation() {
        // This check runs on every call, so a bad fixed URL fails each no-URL constructor the same
        // way.
        if (WSDL_EXCEPTION != null) {
            throw WSDL_EXCEPTION;
        }
        return WSDL_LOCATION;
    }

}
