/*
 * Gives clients a JAX-WS Service for the asynchronous SOAP 1.2 port, and creates proxies for that
 * port. The static block parses the default WSDL URL once and keeps either the URL or the wrapped
 * parse failure. __getWsdlLocation hands the URL to the no-URL constructors or throws the kept
 * failure. Constructors given a URL never consult the stored fields. The getters ask
 * Service.getPort for a proxy implementing the async SOAP 1.2 port type.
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
 * Must stay identical to the URL string parsed in the static block below.
 */
@WebServiceClient(name = "DocumakerServiceSoap12AsyncBPEL",
                  targetNamespace = "http://oracle.com/webservices/documaker",
                  wsdlLocation = "file:/C:/devtools/tools/java-tools/webservices/myprojects/documakerservice_v2/etc/DocumakerService.wsdl")
public class DocumakerServiceSoap12AsyncBPEL
    extends Service {

    /**
     * Default WSDL location, null when parsing failed.
     */
    private final static URL DOCUMAKERSERVICESOAP12ASYNCBPEL_WSDL_LOCATION;
    /**
     * Deferred parse failure, null when parsing succeeded.
     */
    private final static WebServiceException DOCUMAKERSERVICESOAP12ASYNCBPEL_EXCEPTION;
    /**
     * Service name that the WSDL must contain; the QName-taking constructors replace it.
     */
    private final static QName DOCUMAKERSERVICESOAP12ASYNCBPEL_QNAME =
      new QName("http://oracle.com/webservices/documaker",
                "DocumakerServiceSoap12AsyncBPEL");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url =
                    new URL("file:/C:/devtools/tools/java-tools/webservices/myprojects/documakerservice_v2/etc/DocumakerService.wsdl");
        } catch (MalformedURLException ex) {
            // The checked MalformedURLException is wrapped because a static block may not throw
            // it; class loading still succeeds.
            e = new WebServiceException(ex);
        }
        // When the block completes, exactly one of the URL and the exception is non-null.
        DOCUMAKERSERVICESOAP12ASYNCBPEL_WSDL_LOCATION = url;
        DOCUMAKERSERVICESOAP12ASYNCBPEL_EXCEPTION = e;
    }

    public DocumakerServiceSoap12AsyncBPEL() {
        // The default lookup happens before Service is constructed, so a stored failure aborts
        // construction.
        super(__getWsdlLocation(), DOCUMAKERSERVICESOAP12ASYNCBPEL_QNAME);
    }

    public DocumakerServiceSoap12AsyncBPEL(WebServiceFeature... features) {
        super(__getWsdlLocation(), DOCUMAKERSERVICESOAP12ASYNCBPEL_QNAME,
              features);
    }

    public DocumakerServiceSoap12AsyncBPEL(URL wsdlLocation) {
        // The caller's URL replaces the default, so a bad default does not matter here.
        super(wsdlLocation, DOCUMAKERSERVICESOAP12ASYNCBPEL_QNAME);
    }

    public DocumakerServiceSoap12AsyncBPEL(URL wsdlLocation,
                                           WebServiceFeature... features) {
        super(wsdlLocation, DOCUMAKERSERVICESOAP12ASYNCBPEL_QNAME, features);
    }

    public DocumakerServiceSoap12AsyncBPEL(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public DocumakerServiceSoap12AsyncBPEL(URL wsdlLocation, QName serviceName,
                                           WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     *
     * @return
     *     returns DocumakerServiceSoap12AsyncBPELPortType
     */
    @WebEndpoint(name = "DocumakerServiceSoap12AsyncBPELPort")
    public DocumakerServiceSoap12AsyncBPELPortType getDocumakerServiceSoap12AsyncBPELPort() {
        // The proxy is bound to the WSDL port with this QName; a name with no match in the WSDL
        // makes getPort fail.
        return super.getPort(new QName("http://oracle.com/webservices/documaker",
                                       "DocumakerServiceSoap12AsyncBPELPort"),
                             DocumakerServiceSoap12AsyncBPELPortType.class);
    }

    /**
     *
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns DocumakerServiceSoap12AsyncBPELPortType
     */
    @WebEndpoint(name = "DocumakerServiceSoap12AsyncBPELPort")
    public DocumakerServiceSoap12AsyncBPELPortType getDocumakerServiceSoap12AsyncBPELPort(WebServiceFeature... features) {
        // Features given here affect only this proxy; unlisted supported features take their
        // defaults.
        return super.getPort(new QName("http://oracle.com/webservices/documaker",
                                       "DocumakerServiceSoap12AsyncBPELPort"),
                             DocumakerServiceSoap12AsyncBPELPortType.class,
                             features);
    }

    private static URL __getWsdlLocation() {
        // The same exception object is rethrown on every call.
        if (DOCUMAKERSERVICESOAP12ASYNCBPEL_EXCEPTION != null) {
            throw DOCUMAKERSERVICESOAP12ASYNCBPEL_EXCEPTION;
        }
        return DOCUMAKERSERVICESOAP12ASYNCBPEL_WSDL_LOCATION;
    }

}
