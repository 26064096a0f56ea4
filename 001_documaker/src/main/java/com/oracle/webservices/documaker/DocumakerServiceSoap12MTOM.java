/*
 * Gives clients a JAX-WS Service for the SOAP 1.2 MTOM port of the service, and hands out proxies
 * for that port. The static block parses the default WSDL URL once. It keeps the URL, or the parse
 * failure wrapped in a WebServiceException. Constructors without a URL get the default through
 * __getWsdlLocation, which throws the kept failure if there is one. Constructors with a URL use it
 * directly. Either getter then obtains a proxy from Service.getPort, and calls on that proxy
 * become SOAP messages.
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
 * The wsdlLocation here and the URL parsed in the static block are the same string; keep them
 * equal.
 */
@WebServiceClient(name = "DocumakerServiceSoap12MTOM",
                  targetNamespace = "http://oracle.com/webservices/documaker",
                  wsdlLocation = "file:/C:/devtools/tools/java-tools/webservices/myprojects/documakerservice_v2/etc/DocumakerService.wsdl")
public class DocumakerServiceSoap12MTOM
    extends Service {

    /**
     * Default location, null when the static parse failed.
     */
    private final static URL DOCUMAKERSERVICESOAP12MTOM_WSDL_LOCATION;
    /**
     * Stored parse failure, null when the URL parsed; tested before the URL is returned.
     */
    private final static WebServiceException DOCUMAKERSERVICESOAP12MTOM_EXCEPTION;
    /**
     * Must match a service name in the WSDL; the constructors that take a QName override it.
     */
    private final static QName DOCUMAKERSERVICESOAP12MTOM_QNAME =
      new QName("http://oracle.com/webservices/documaker",
                "DocumakerServiceSoap12MTOM");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url =
                    new URL("file:/C:/devtools/tools/java-tools/webservices/myprojects/documakerservice_v2/etc/DocumakerService.wsdl");
        } catch (MalformedURLException ex) {
            // Wrapping in the unchecked WebServiceException is required because a static
            // initializer cannot throw a checked exception.
            e = new WebServiceException(ex);
        }
        // Each final is written once, so after the block exactly one of the URL and the exception
        // is set.
        DOCUMAKERSERVICESOAP12MTOM_WSDL_LOCATION = url;
        DOCUMAKERSERVICESOAP12MTOM_EXCEPTION = e;
    }

    public DocumakerServiceSoap12MTOM() {
        // A stored parse failure propagates out of this constructor via __getWsdlLocation.
        super(__getWsdlLocation(), DOCUMAKERSERVICESOAP12MTOM_QNAME);
    }

    public DocumakerServiceSoap12MTOM(WebServiceFeature... features) {
        super(__getWsdlLocation(), DOCUMAKERSERVICESOAP12MTOM_QNAME, features);
    }

    public DocumakerServiceSoap12MTOM(URL wsdlLocation) {
        // The caller's URL is used, so the stored failure is never consulted.
        super(wsdlLocation, DOCUMAKERSERVICESOAP12MTOM_QNAME);
    }

    public DocumakerServiceSoap12MTOM(URL wsdlLocation,
                                      WebServiceFeature... features) {
        super(wsdlLocation, DOCUMAKERSERVICESOAP12MTOM_QNAME, features);
    }

    public DocumakerServiceSoap12MTOM(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public DocumakerServiceSoap12MTOM(URL wsdlLocation, QName serviceName,
                                      WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     *
     * @return
     *     returns DocumakerServiceSoap12MTOMPortType
     */
    @WebEndpoint(name = "DocumakerServiceSoap12MTOMPort")
    public DocumakerServiceSoap12MTOMPortType getDocumakerServiceSoap12MTOMPort() {
        // Binds to the WSDL port with this QName and returns a proxy implementing the MTOM port
        // type.
        return super.getPort(new QName("http://oracle.com/webservices/documaker",
                                       "DocumakerServiceSoap12MTOMPort"),
                             DocumakerServiceSoap12MTOMPortType.class);
    }

    /**
     *
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns DocumakerServiceSoap12MTOMPortType
     */
    @WebEndpoint(name = "DocumakerServiceSoap12MTOMPort")
    public DocumakerServiceSoap12MTOMPortType getDocumakerServiceSoap12MTOMPort(WebServiceFeature... features) {
        // The features passed here apply to this proxy only; any supported feature left out keeps
        // its default.
        return super.getPort(new QName("http://oracle.com/webservices/documaker",
                                       "DocumakerServiceSoap12MTOMPort"),
                             DocumakerServiceSoap12MTOMPortType.class,
                             features);
    }

    private static URL __getWsdlLocation() {
        // Rethrows the single instance created during class initialization, so its stack trace
        // does not show the current caller.
        if (DOCUMAKERSERVICESOAP12MTOM_EXCEPTION != null) {
            throw DOCUMAKERSERVICESOAP12MTOM_EXCEPTION;
        }
        return DOCUMAKERSERVICESOAP12MTOM_WSDL_LOCATION;
    }

}
