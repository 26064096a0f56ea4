/*
 * Builds JAX-WS client proxies for the DocumakerServiceSoap11 service. The WSDL URL written into
 * the class is parsed once at class load. Each constructor passes either that URL or one from the
 * caller, plus a service QName, to the Service base class. getDocumakerServiceSoap11Port then
 * returns a DocumakerServiceSoap11PortType proxy for the DocumakerServiceSoap11Port endpoint.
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

@WebServiceClient(name = "DocumakerServiceSoap11", targetNamespace = "http://oracle.com/webservices/documaker", wsdlLocation = "file:/C:/devtools/tools/java-tools/webservices/myprojects/documakerservice_v2/etc/DocumakerService.wsdl")
public class DocumakerServiceSoap11
    extends Service
{

    private final static URL DOCUMAKERSERVICESOAP11_WSDL_LOCATION;
    /**
     * Holds the parse failure of the built-in URL, or null when parsing worked; after the static
     * block exactly one of this field and the location field is non-null.
     */
    private final static WebServiceException DOCUMAKERSERVICESOAP11_EXCEPTION;
    private final static QName DOCUMAKERSERVICESOAP11_QNAME = new QName("http://oracle.com/webservices/documaker", "DocumakerServiceSoap11");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("file:/C:/devtools/tools/java-tools/webservices/myprojects/documakerservice_v2/etc/DocumakerService.wsdl");
        } catch (MalformedURLException ex) {
            // The checked parse error is wrapped in the unchecked WebServiceException and stored
            // rather than thrown, so a malformed URL cannot make class initialisation fail.
            e = new WebServiceException(ex);
        }
        DOCUMAKERSERVICESOAP11_WSDL_LOCATION = url;
        DOCUMAKERSERVICESOAP11_EXCEPTION = e;
    }

    /**
     * Both constructors without a URL get the location through __getWsdlLocation, so they are the
     * ones that surface a stored parse error.
     */
    public DocumakerServiceSoap11() {
        super(__getWsdlLocation(), DOCUMAKERSERVICESOAP11_QNAME);
    }

    public DocumakerServiceSoap11(WebServiceFeature... features) {
        super(__getWsdlLocation(), DOCUMAKERSERVICESOAP11_QNAME, features);
    }

    /**
     * Passing a URL bypasses the stored parse error, so these constructors still work when the
     * built-in location is unusable.
     */
    public DocumakerServiceSoap11(URL wsdlLocation) {
        super(wsdlLocation, DOCUMAKERSERVICESOAP11_QNAME);
    }

    public DocumakerServiceSoap11(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, DOCUMAKERSERVICESOAP11_QNAME, features);
    }

    public DocumakerServiceSoap11(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public DocumakerServiceSoap11(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns DocumakerServiceSoap11PortType
     */
    @WebEndpoint(name = "DocumakerServiceSoap11Port")
    public DocumakerServiceSoap11PortType getDocumakerServiceSoap11Port() {
        // A fresh port QName is built on each call; the base class matches it against the WSDL
        // ports to create the proxy.
        return super.getPort(new QName("http://oracle.com/webservices/documaker", "DocumakerServiceSoap11Port"), DocumakerServiceSoap11PortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns DocumakerServiceSoap11PortType
     */
    @WebEndpoint(name = "DocumakerServiceSoap11Port")
    public DocumakerServiceSoap11PortType getDocumakerServiceSoap11Port(WebServiceFeature... features) {
        return super.getPort(new QName("http://oracle.com/webservices/documaker", "DocumakerServiceSoap11Port"), DocumakerServiceSoap11PortType.class, features);
    }

    private static URL __getWsdlLocation() {
        // The same stored exception instance is thrown on every call, so repeated construction
        // fails identically each time.
        if (DOCUMAKERSERVICESOAP11_EXCEPTION!= null) {
            throw DOCUMAKERSERVICESOAP11_EXCEPTION;
        }
        return DOCUMAKERSERVICESOAP11_WSDL_LOCATION;
    }

}
