/*
 * Gives clients a JAX-WS Service for the SOAP 1.2 port of the service, and hands out proxies
 * implementing its port type. The default WSDL URL is parsed once in the static block. The parsed
 * URL or the wrapped failure is kept in static finals. Constructors without a URL fetch the
 * default through __getWsdlLocation, which throws the kept failure if there is one. The others use
 * the caller's URL. A proxy obtained from either getter sends each call as a SOAP message to the
 * endpoint named in the WSDL.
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
 * The wsdlLocation string is duplicated in the static block, so changing one without the other
 * leaves them pointing at different files.
 */
@WebServiceClient(name = "DocumakerServiceSoap12",
                  targetNamespace = "http://oracle.com/webservices/documaker",
                  wsdlLocation = "file:/C:/devtools/tools/java-tools/webservices/myprojects/documakerservice_v2/etc/DocumakerService.wsdl")
public class DocumakerServiceSoap12
    extends Service {

    /**
     * Default location; null if the parse failed.
     */
    private final static URL DOCUMAKERSERVICESOAP12_WSDL_LOCATION;
    /**
     * Held parse failure; non-null only when the URL could not be parsed.
     */
    private final static WebServiceException DOCUMAKERSERVICESOAP12_EXCEPTION;
    /**
     * Service QName expected in the WSDL; constructors taking a QName let the caller name a
     * different service.
     */
    private final static QName DOCUMAKERSERVICESOAP12_QNAME =
      new QName("http://oracle.com/webservices/documaker",
                "DocumakerServiceSoap12");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url =
                    new URL("file:/C:/devtools/tools/java-tools/webservices/myprojects/documakerservice_v2/etc/DocumakerService.wsdl");
        } catch (MalformedURLException ex) {
            // The wrap is needed because a static initializer cannot throw a checked exception;
            // the failure is deferred to the constructors that need the default.
            e = new WebServiceException(ex);
        }
        // Assigned after the try so each final gets exactly one value; one of the pair is always
        // null when the block completes.
        DOCUMAKERSERVICESOAP12_WSDL_LOCATION = url;
        DOCUMAKERSERVICESOAP12_EXCEPTION = e;
    }

    public DocumakerServiceSoap12() {
        // Fails here with the stored exception if the default URL did not parse.
        super(__getWsdlLocation(), DOCUMAKERSERVICESOAP12_QNAME);
    }

    public DocumakerServiceSoap12(WebServiceFeature... features) {
        super(__getWsdlLocation(), DOCUMAKERSERVICESOAP12_QNAME, features);
    }

    public DocumakerServiceSoap12(URL wsdlLocation) {
        // The caller's URL bypasses both stored fields.
        super(wsdlLocation, DOCUMAKERSERVICESOAP12_QNAME);
    }

    public DocumakerServiceSoap12(URL wsdlLocation,
                                  WebServiceFeature... features) {
        super(wsdlLocation, DOCUMAKERSERVICESOAP12_QNAME, features);
    }

    public DocumakerServiceSoap12(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public DocumakerServiceSoap12(URL wsdlLocation, QName serviceName,
                                  WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     *
     * @return
     *     returns DocumakerServiceSoap12PortType
     */
    @WebEndpoint(name = "DocumakerServiceSoap12Port")
    public DocumakerServiceSoap12PortType getDocumakerServiceSoap12Port() {
        // The port QName must match the WSDL port, and the proxy type comes from the class literal
        // passed beside it.
        return super.getPort(new QName("http://oracle.com/webservices/documaker",
                                       "DocumakerServiceSoap12Port"),
                             DocumakerServiceSoap12PortType.class);
    }

    /**
     *
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns DocumakerServiceSoap12PortType
     */
    @WebEndpoint(name = "DocumakerServiceSoap12Port")
    public DocumakerServiceSoap12PortType getDocumakerServiceSoap12Port(WebServiceFeature... features) {
        // Features passed here configure this proxy only; supported features not listed keep their
        // defaults.
        return super.getPort(new QName("http://oracle.com/webservices/documaker",
                                       "DocumakerServiceSoap12Port"),
                             DocumakerServiceSoap12PortType.class,
                             features);
    }

    private static URL __getWsdlLocation() {
        // Throws the same stored instance each time instead of a new exception.
        if (DOCUMAKERSERVICESOAP12_EXCEPTION != null) {
            throw DOCUMAKERSERVICESOAP12_EXCEPTION;
        }
        return DOCUMAKERSERVICESOAP12_WSDL_LOCATION;
    }

}
