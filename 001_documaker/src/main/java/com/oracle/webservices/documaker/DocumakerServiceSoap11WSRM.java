/*
 * Gives clients a JAX-WS Service for the SOAP 1.1 WSRM port of the service, and hands out typed
 * proxies for that port. The default WSDL URL is parsed once in the static block. If parsing
 * fails, the failure is stored instead of thrown, so a bad URL does not stop the class from
 * loading. It surfaces only when a constructor without a URL argument asks __getWsdlLocation for
 * the default. Constructors that take a URL skip both stored fields. After construction, either
 * getter asks Service.getPort for a proxy that implements the port type, and calls on that proxy
 * go out as SOAP messages.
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

/**
 * The wsdlLocation here repeats the string parsed in the static block, so a change to one must be
 * made to the other.
 */
@WebServiceClient(name = "DocumakerServiceSoap11WSRM",
                  targetNamespace = "http://oracle.com/webservices/documaker",
                  wsdlLocation = "file:/C:/devtools/tools/java-tools/webservices/myprojects/documakerservice_v2/etc/DocumakerService.wsdl")
public class DocumakerServiceSoap11WSRM
    extends Service {

    /**
     * Default WSDL location, null when the URL in the static block fails to parse.
     */
    private final static URL DOCUMAKERSERVICESOAP11WSRM_WSDL_LOCATION;
    /**
     * Parse failure kept from the static block, null when the URL parsed; __getWsdlLocation tests
     * this field, not the URL.
     */
    private final static WebServiceException DOCUMAKERSERVICESOAP11WSRM_EXCEPTION;
    /**
     * Service name that must match a service element in the WSDL for Service to bind; the
     * constructors that take a QName let callers replace it.
     */
    private final static QName DOCUMAKERSERVICESOAP11WSRM_QNAME =
      new QName("http://oracle.com/webservices/documaker",
                "DocumakerServiceSoap11WSRM");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url =
                    new URL("file:/C:/devtools/tools/java-tools/webservices/myprojects/documakerservice_v2/etc/DocumakerService.wsdl");
        } catch (MalformedURLException ex) {
            // Wrapping in the unchecked WebServiceException lets the static block finish, since a
            // static initializer may not throw a checked exception.
            e = new WebServiceException(ex);
        }
        // Each final is assigned once, after the try, so when the block completes exactly one of
        // the two fields is non-null.
        DOCUMAKERSERVICESOAP11WSRM_WSDL_LOCATION = url;
        DOCUMAKERSERVICESOAP11WSRM_EXCEPTION = e;
    }

    public DocumakerServiceSoap11WSRM() {
        // __getWsdlLocation runs inside the super argument, so a stored parse failure is thrown
        // here before Service does any work.
        super(__getWsdlLocation(), DOCUMAKERSERVICESOAP11WSRM_QNAME);
    }

    public DocumakerServiceSoap11WSRM(WebServiceFeature... features) {
        super(__getWsdlLocation(), DOCUMAKERSERVICESOAP11WSRM_QNAME, features);
    }

    public DocumakerServiceSoap11WSRM(URL wsdlLocation) {
        // Takes the caller's WSDL URL in place of the stored one, so the stored parse failure
        // never applies to this path.
        super(wsdlLocation, DOCUMAKERSERVICESOAP11WSRM_QNAME);
    }

    public DocumakerServiceSoap11WSRM(URL wsdlLocation,
                                      WebServiceFeature... features) {
        super(wsdlLocation, DOCUMAKERSERVICESOAP11WSRM_QNAME, features);
    }

    public DocumakerServiceSoap11WSRM(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public DocumakerServiceSoap11WSRM(URL wsdlLocation, QName serviceName,
                                      WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     *
     * @return
     *     returns DocumakerServiceSoap11WSRMPortType
     */
    @WebEndpoint(name = "DocumakerServiceSoap11WSRMPort")
    public DocumakerServiceSoap11WSRMPortType getDocumakerServiceSoap11WSRMPort() {
        // This port QName must match a port element of the service in the WSDL; the returned proxy
        // turns each interface call into a SOAP exchange.
        return super.getPort(new QName("http://oracle.com/webservices/documaker",
                                       "DocumakerServiceSoap11WSRMPort"),
                             DocumakerServiceSoap11WSRMPortType.class);
    }

    /**
     *
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns DocumakerServiceSoap11WSRMPortType
     */
    @WebEndpoint(name = "DocumakerServiceSoap11WSRMPort")
    public DocumakerServiceSoap11WSRMPortType getDocumakerServiceSoap11WSRMPort(WebServiceFeature... features) {
        // Same port as the no-argument getter; the given features configure only this proxy, and
        // supported features left out keep their defaults.
        return super.getPort(new QName("http://oracle.com/webservices/documaker",
                                       "DocumakerServiceSoap11WSRMPort"),
                             DocumakerServiceSoap11WSRMPortType.class,
                             features);
    }

    private static URL __getWsdlLocation() {
        // The same exception instance is thrown on every call, so its stack trace points at class
        // initialization rather than at the caller.
        if (DOCUMAKERSERVICESOAP11WSRM_EXCEPTION != null) {
            throw DOCUMAKERSERVICESOAP11WSRM_EXCEPTION;
        }
        return DOCUMAKERSERVICESOAP11WSRM_WSDL_LOCATION;
    }

}
