/*
 * Gives clients a JAX-WS Service for the asynchronous SOAP 1.1 WSRM port, and builds proxies for
 * that port. A static block parses the default WSDL URL once and keeps either the URL or the
 * wrapped parse failure. The no-URL constructors call __getWsdlLocation, which throws the kept
 * failure, so a bad default URL breaks only those constructors. Constructors with a URL use the
 * caller's location and never see the stored failure. Either getter then asks Service.getPort for
 * a proxy of the async port type.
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
 * The annotation's wsdlLocation and the URL parsed in the static block are the same string and
 * must be kept in step.
 */
@WebServiceClient(name = "DocumakerServiceSoap11WSRMAsyncBPEL",
                  targetNamespace = "http://oracle.com/webservices/documaker",
                  wsdlLocation = "file:/C:/devtools/tools/java-tools/webservices/myprojects/documakerservice_v2/etc/DocumakerService.wsdl")
public class DocumakerServiceSoap11WSRMAsyncBPEL
    extends Service {

    /**
     * Stored default location; null exactly when the parse below failed.
     */
    private final static URL DOCUMAKERSERVICESOAP11WSRMASYNCBPEL_WSDL_LOCATION;
    /**
     * Stored parse failure; null exactly when the URL parsed, and checked before the URL is handed
     * out.
     */
    private final static WebServiceException DOCUMAKERSERVICESOAP11WSRMASYNCBPEL_EXCEPTION;
    /**
     * Must equal the service name in the WSDL; the overrides that accept a QName replace it, for
     * example to bind a differently named service from another WSDL.
     */
    private final static QName DOCUMAKERSERVICESOAP11WSRMASYNCBPEL_QNAME =
      new QName("http://oracle.com/webservices/documaker",
                "DocumakerServiceSoap11WSRMAsyncBPEL");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url =
                    new URL("file:/C:/devtools/tools/java-tools/webservices/myprojects/documakerservice_v2/etc/DocumakerService.wsdl");
        } catch (MalformedURLException ex) {
            // A checked MalformedURLException cannot leave a static initializer, so it is wrapped
            // in the unchecked WebServiceException and held for later.
            e = new WebServiceException(ex);
        }
        // Both finals are set once here; if the try succeeded the URL is kept and the exception
        // stays null, otherwise the reverse.
        DOCUMAKERSERVICESOAP11WSRMASYNCBPEL_WSDL_LOCATION = url;
        DOCUMAKERSERVICESOAP11WSRMASYNCBPEL_EXCEPTION = e;
    }

    public DocumakerServiceSoap11WSRMAsyncBPEL() {
        // A stored failure propagates from __getWsdlLocation out of this constructor, and no
        // Service is built.
        super(__getWsdlLocation(), DOCUMAKERSERVICESOAP11WSRMASYNCBPEL_QNAME);
    }

    public DocumakerServiceSoap11WSRMAsyncBPEL(WebServiceFeature... features) {
        // Same default lookup as the no-argument constructor; features apply to the Service as a
        // whole.
        super(__getWsdlLocation(), DOCUMAKERSERVICESOAP11WSRMASYNCBPEL_QNAME,
              features);
    }

    public DocumakerServiceSoap11WSRMAsyncBPEL(URL wsdlLocation) {
        // The caller's URL replaces the default, so this path works even if the default failed to
        // parse.
        super(wsdlLocation, DOCUMAKERSERVICESOAP11WSRMASYNCBPEL_QNAME);
    }

    public DocumakerServiceSoap11WSRMAsyncBPEL(URL wsdlLocation,
                                               WebServiceFeature... features) {
        super(wsdlLocation, DOCUMAKERSERVICESOAP11WSRMASYNCBPEL_QNAME,
              features);
    }

    public DocumakerServiceSoap11WSRMAsyncBPEL(URL wsdlLocation,
                                               QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public DocumakerServiceSoap11WSRMAsyncBPEL(URL wsdlLocation,
                                               QName serviceName,
                                               WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     *
     * @return
     *     returns DocumakerServiceSoap11WSRMAsyncBPELPortType
     */
    @WebEndpoint(name = "DocumakerServiceSoap11WSRMAsyncBPELPort")
    public DocumakerServiceSoap11WSRMAsyncBPELPortType getDocumakerServiceSoap11WSRMAsyncBPELPort() {
        // The port QName must name a port of this service in the WSDL, or getPort cannot find the
        // endpoint.
        return super.getPort(new QName("http://oracle.com/webservices/documaker",
                                       "DocumakerServiceSoap11WSRMAsyncBPELPort"),
                             DocumakerServiceSoap11WSRMAsyncBPELPortType.class);
    }

    /**
     *
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns DocumakerServiceSoap11WSRMAsyncBPELPortType
     */
    @WebEndpoint(name = "DocumakerServiceSoap11WSRMAsyncBPELPort")
    public DocumakerServiceSoap11WSRMAsyncBPELPortType getDocumakerServiceSoap11WSRMAsyncBPELPort(WebServiceFeature... features) {
        // The given features apply only to this proxy; supported features not passed keep their
        // default values.
        return super.getPort(new QName("http://oracle.com/webservices/documaker",
                                       "DocumakerServiceSoap11WSRMAsyncBPELPort"),
                             DocumakerServiceSoap11WSRMAsyncBPELPortType.class,
                             features);
    }

    private static URL __getWsdlLocation() {
        // Rethrows the one exception built at class load, so every failing call carries the same
        // stack trace.
        if (DOCUMAKERSERVICESOAP11WSRMASYNCBPEL_EXCEPTION != null) {
            throw DOCUMAKERSERVICESOAP11WSRMASYNCBPEL_EXCEPTION;
        }
        return DOCUMAKERSERVICESOAP11WSRMASYNCBPEL_WSDL_LOCATION;
    }

}
