/*
 * Reads connector settings from an XML file once, at class load, and uses them to build service
 * URLs and to prepare CXF client proxies for calls. getUrl joins the configured host with a path,
 * and setEndpointAddress points a JAX-WS port at that URL. setAuthentication adds tenant, user and
 * password SOAP headers, HTTP Basic credentials and an optional TLS host-name check override to
 * the port's CXF client. All methods share the one Config; if loading fails, host stays null and
 * getUrl throws.
 */
package com.caltenia.util;

import com.caltenia.log.Log;
import com.caltenia.xplatform.X2O;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;

import org.apache.cxf.binding.soap.SoapHeader;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.headers.Header;
import org.apache.cxf.jaxb.JAXBDataBinding;
import org.apache.cxf.transport.http.HTTPConduit;

public final class Ims4ConnectorUtils {

    /**
     * A relative File path resolves against the process working directory.
     */
    private static final String CONFIG_FILENAME = "../cfg/station/ims4Connector.xml";
    private static final String NAMESPACE_HEADER = "http://www.microstep-mis.com/ims4b/ims4-connector/";

    private static final Log LOG = new Log("ims4Connector");

    /**
     * Static fields initialise in textual order, so this must stay below LOG: loadCfg logs through
     * LOG, which would still be null if CFG came first.
     */
    private static final Config CFG = loadCfg();

    public static class Config {
    	
        public String host;

        /**
         * The fallback Config from loadCfg keeps this value, so an appTenant header is still sent
         * when the file cannot be read.
         */
        public String authTenant = "default";
        public String authUsername;
        public String authPassword;

        public String accessUsername;
        public String accessPassword;

        public boolean disableCNCheck;
    }

    private Ims4ConnectorUtils() {
    }

    /**
     * Any read or mapping error is logged and swallowed, so class loading itself never fails here.
     */
    private static Config loadCfg() {
        try {
            return (Config) X2O.mapFromXML(new File(CONFIG_FILENAME));
        } catch (Exception e) {
            LOG.exception(null, e);
            return new Config();
        }
    }

    public static URL getUrl(String wsdlPath) throws MalformedURLException {
    	if (org.apache.commons.lang.StringUtils.isBlank(CFG.host))
    		throw new MalformedURLException("No ims4-connector host configured");

        String host = CFG.host;
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }

        return new URL(host + wsdlPath);
    }

    public static void setEndpointAddress(Object port, String address) throws MalformedURLException {
        BindingProvider provider = (BindingProvider) port;
        // The address is a path relative to the configured host, not a full URL.
        provider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, getUrl(address).toExternalForm());
    }

    /**
     * Configures the CXF client behind the port, so it must be called before the port makes its
     * first request.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void setAuthentication(Object port) throws JAXBException {
        Client client = ClientProxy.getClient(port);

        List<Header> headersList = new ArrayList<>();

        if (org.apache.commons.lang.StringUtils.isNotEmpty(CFG.authTenant)) {
            headersList.add(new SoapHeader(new QName(NAMESPACE_HEADER, "appTenant"), 
                                           CFG.authTenant, new JAXBDataBinding(String.class)));
        }

        if (org.apache.commons.lang.StringUtils.isNotEmpty(CFG.authUsername)) {
            headersList.add(new SoapHeader(new QName(NAMESPACE_HEADER, "appUsername"), 
                                           CFG.authUsername, new JAXBDataBinding(String.class)));
        }

        if (org.apache.commons.lang.StringUtils.isNotEmpty(CFG.authPassword)) {
            headersList.add(new SoapHeader(new QName(NAMESPACE_HEADER, "appPassword"), 
                                           CFG.authPassword, new JAXBDataBinding(String.class)));
        }
        
        // Replaces any header list already in the request context; with all three values empty,
        // the list put here is empty.
        client.getRequestContext().put(Header.HEADER_LIST, headersList);

        // Basic auth is set if either value is present, even when the other is null.
        if (!org.apache.commons.lang.StringUtils.isEmpty(CFG.accessUsername) || 
        	!org.apache.commons.lang.StringUtils.isEmpty(CFG.accessPassword)) {

            AuthorizationPolicy authorizationPolicy = new AuthorizationPolicy();
            authorizationPolicy.setUserName(CFG.accessUsername);
            authorizationPolicy.setPassword(CFG.accessPassword);
            authorizationPolicy.setAuthorizationType("BASIC");
            
            HTTPConduit httpConduit = (HTTPConduit) ClientProxy.getClient(port).getConduit();
            httpConduit.setAuthorization(authorizationPolicy);
        }

        if (CFG.disableCNCheck) {
            HTTPConduit httpConduit = (HTTPConduit) ClientProxy.getClient(port).getConduit();
            TLSClientParameters tlsClientParameters = httpConduit.getTlsClientParameters();
            
            // The conduit may have no TLS parameters yet; creating and attaching them keeps the
            // flag from being lost.
            if (tlsClientParameters == null) {
                tlsClientParameters = new TLSClientParameters();
                httpConduit.setTlsClientParameters(tlsClientParameters);
            }
            
            tlsClientParameters.setDisableCNCheck(true);
        }
    }
}
