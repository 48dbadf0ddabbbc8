/*
 * Turns the NAAF settings in a Properties map into generated configuration. It reads the server
 * list as JSON, either raw or base64-encoded, and builds one CFGNaafServer element per entry into
 * a DOM fragment that replaces the string value. When the NAAF keys are unset, it copies the login
 * continue-button and show/hide values into them, and it rewrites the two enable-expression
 * properties as XML fragments in the CFGO namespace. The enabled flag passes a chain of gates, and
 * any failure turns it off and strips the NAAF-prefixed keys. The flag itself is always written
 * back as "true" or "false".
 */
package com.raltarex.osp.uaconfig;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectReader;

import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.expressions.select.xml.XmlFactory;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.json.jackson.ObjectMapperFactory;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.aa.configuration.CFGNaafServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * Generates NAAF-related properties in the OSP configuration.
 */
class NaafPropertiesGenerator
        implements OtherPropertyGenerator {

    protected static final String PROP_OSP_NAAF_SERVERS = "com.raltarex.idm.osp.naaf.servers";
    protected static final String PROP_OSP_NAAF_REST_BASE_PATH = "com.raltarex.idm.osp.naaf.url.rest-base";
    protected static final String PROP_OSP_NAAF_IGNORE_CERT_SUBJ = "com.raltarex.idm.osp.naaf.ignore-cert-subject";
    protected static final String PROP_OSP_NAAF_ENABLED = "com.raltarex.idm.osp.naaf.enabled";
    protected static final String PROP_OSP_NAAF_USE_CONTINUE = "com.raltarex.idm.osp.naaf.use-continue-button";
    protected static final String PROP_OSP_NAAF_SHOW_HIDE = "com.raltarex.idm.osp.naaf.allow-show-hide";
    protected static final String PROP_OSP_NAAF_IDM_ENABLE_EXPRESSION = "com.raltarex.idm.osp.naaf.enable-expression";
    /**
     * This key uses the iac prefix rather than the idm prefix, which is why removeNaafProperties
     * checks both prefixes.
     */
    protected static final String PROP_OSP_NAAF_AR_ENABLE_EXPRESSION = "com.raltarex.iac.osp.naaf.enable-expression";

    private static final String PROP_OSP_NAAF_METHOD_LDAP_ENABLED = "com.raltarex.idm.osp.naaf.method.ldap_password.enabled";
    private static final String PROP_OSP_NAAF_METHOD_LDAP_PRIORITY = "com.raltarex.idm.osp.naaf.method.ldap_password.priority";
    private static final String PROP_OSP_NAAF_METHOD_PASSWORD_ENABLED = "com.raltarex.idm.osp.naaf.method.password.enabled";
    private static final String PROP_OSP_NAAF_METHOD_PASSWORD_PRIORITY = "com.raltarex.idm.osp.naaf.method.password.priority";

    /**
     * Exposed through getNonSensitivePropertyNames; nothing in this class reads or writes these
     * method keys.
     */
    private static final Collection<? extends String> NON_SENSITIVE_PROPERTIES =
            CollectionUtil.finalCollection(
                    PROP_OSP_NAAF_METHOD_LDAP_ENABLED,
                    PROP_OSP_NAAF_METHOD_LDAP_PRIORITY,
                    PROP_OSP_NAAF_METHOD_PASSWORD_ENABLED,
                    PROP_OSP_NAAF_METHOD_PASSWORD_PRIORITY );

    private static final String IDM_NAAF_PROPERTIES_PREFIX = "com.raltarex.idm.osp.naaf.";
    private static final String AR_NAAF_PROPERTIES_PREFIX = "com.raltarex.iac.osp.naaf.";

    /**
     * Keeps the enabled flag out of removeNaafProperties, so the "false" written just before the
     * removal survives it.
     */
    private static final Collection<? extends String> PRESERVE_PROPERTIES =
            CollectionUtil.finalHashSet(
                    PROP_OSP_NAAF_ENABLED );

    private static final String TEMPLATE_SERVER_ID = "naaf-server-{0}";
    private static final String TEMPLATE_SERVER_NAME = "NAAF Server {0}";
    private static final String TEMPLATE_SERVER_URL = "{0}{1}";
    private static final String DEFAULT_REST_BASE_PATH = "/api/v1";
    /**
     * Applied when the JSON entry gives zero, a negative value or no value for the timeout.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 300;
    private static final int DEFAULT_READ_TIMEOUT = 5000;

    static Collection<? extends String> getNonSensitivePropertyNames() {
        return NON_SENSITIVE_PROPERTIES;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void generateOtherProperties(
            Properties properties,
            Properties sourceProperties,
            PropertiesSupplier supplier ) {

        // First gate; an absent flag counts as enabled.
        boolean naafEnabled = PropertiesUtil.getBooleanProperty( properties, PROP_OSP_NAAF_ENABLED, true );
        if ( naafEnabled ) {

            // Second gate: the NP enabled property, which also defaults to true, must not be
            // false.
            naafEnabled = PropertiesUtil.getBooleanProperty( properties, BasePropertiesSupplier.PROP_OSP_NP_ENABLED, true );
            if ( naafEnabled ) {

                String sServers = properties.getProperty( PROP_OSP_NAAF_SERVERS );
                // Third gate: an undefined servers value disables NAAF without logging anything.
                naafEnabled = StringUtil.isDefined( sServers );
                if ( naafEnabled ) {

                    String sBasePath = properties.getProperty( PROP_OSP_NAAF_REST_BASE_PATH, DEFAULT_REST_BASE_PATH );
                    // This one value is applied to every server in the list.
                    boolean ignoreCertSubject = PropertiesUtil.getBooleanProperty( properties, PROP_OSP_NAAF_IGNORE_CERT_SUBJ, false );

                    // One-based counter used in each server's id and name; it advances only after
                    // a server has been appended.
                    int serverCount = 1;
                    DocumentFragment fragServers = BasePropertiesSupplier.getNewDocument().createDocumentFragment();

                    // readValues iterates the elements of a top-level JSON array, or a sequence of
                    // root-level objects, binding each one to NaafServer.
                    ObjectReader reader = ObjectMapperFactory.newReaderInstance( NaafServer.class );
                    try {

                        // In case the servers list is specified as a base64 blob.
                        if ( !JSONUtils.isLikelyJSON( sServers ) ) {

                            // Anything not recognised as JSON is taken as base64 of UTF-8 JSON.
                            sServers = StringUtil.toUTF8String( Base64Util.decode( sServers ) );
                        }

                        // Loop through all parsed servers, if any.
                        Iterator<NaafServer> it = reader.readValues( sServers );
                        // A list that parses but has no entries falls to the else branch and
                        // disables NAAF.
                        if ( it.hasNext() ) {

                            do {

                                NaafServer naafServer = it.next();

                                String host = naafServer.getUrl();
                                if ( !StringUtil.isDefined( host ) ) {

                                    // A single entry without a URL rejects the whole list; the
                                    // catch below handles it like a parse error.
                                    throw new IOException( "Missing required NAAF server URL." );
                                }

                                CFGNaafServer server = new CFGNaafServer(
                                        MessageFormat.format( TEMPLATE_SERVER_ID, serverCount ),
                                        MessageFormat.format( TEMPLATE_SERVER_NAME, serverCount ),
                                        MessageFormat.format( TEMPLATE_SERVER_URL, host, sBasePath ) );
                                server.setIgnoreCertSubject( ignoreCertSubject );

                                // 0 is NOT allowed for percent load.
                                if ( naafServer.getPercentLoad() > 0 ) {

                                    server.setPercentLoad( naafServer.getPercentLoad() );
                                }

                                int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
                                if ( naafServer.getConnectTimeout() > 0 ) {

                                    connectTimeout = naafServer.getConnectTimeout();
                                }

                                server.setConnectTimeout( connectTimeout );

                                int readTimeout = DEFAULT_READ_TIMEOUT;
                                if ( naafServer.getReadTimeout() > 0 ) {

                                    readTimeout = naafServer.getReadTimeout();
                                }

                                server.setReadTimeout( readTimeout );

                                // Elements are appended in input order, so the ids follow the JSON
                                // order.
                                server.append( fragServers );
                                ++serverCount;

                            } while ( it.hasNext() );

                            // Replace the old servers specification with the generated fragment.
                            properties.put( PROP_OSP_NAAF_SERVERS, fragServers );

                            // Propagate NAAF useContinueButton property if it is not already set.
                            if ( !StringUtil.isDefined( properties.getProperty( PROP_OSP_NAAF_USE_CONTINUE ) ) ) {

                                // Only a defined login value is copied; otherwise the NAAF key
                                // stays unset.
                                String sContinue = properties.getProperty( BasePropertiesSupplier.PROP_OSP_LOGIN_USE_CONTINUE );
                                if ( StringUtil.isDefined( sContinue ) ) {

                                    properties.setProperty( PROP_OSP_NAAF_USE_CONTINUE, sContinue );
                                }
                            }

                            // Propagate NAAF allowShowHide property if it is not already set.
                            if ( !StringUtil.isDefined( properties.getProperty( PROP_OSP_NAAF_SHOW_HIDE ) ) ) {

                                String sShowHide = properties.getProperty( BasePropertiesSupplier.PROP_OSP_LOGIN_SHOW_HIDE );
                                if ( StringUtil.isDefined( sShowHide ) ) {

                                    properties.setProperty( PROP_OSP_NAAF_SHOW_HIDE, sShowHide );
                                }
                            }
                        }
                        else {

                            // Parsing succeeded but yielded no servers.
                            naafEnabled = false;
                        }
                    }
                    catch ( Throwable t ) {

                        // Catches base64 and JSON errors and the missing-URL IOException alike. The logged
                        // value is the decoded JSON when the input was base64.
                        ConfigLogger.log( ConfigLogger.Level.ERROR,
                                "Invalid NAAF servers property value: {0}", sServers );
                        // Drops the unparsed string. The removal further down, triggered by
                        // naafEnabled being false, would also drop it.
                        properties.remove( PROP_OSP_NAAF_SERVERS );
                        naafEnabled = false;
                    }

                    // See if we have work to do with enable expression.
                    if ( naafEnabled ) {

                        // The IDM expression is processed with attribute discovery and the AR
                        // expression without it. An exception from either one disables NAAF as a
                        // whole.
                        try {

                            setupEnableExpression( properties, PROP_OSP_NAAF_IDM_ENABLE_EXPRESSION, true );
                            setupEnableExpression( properties, PROP_OSP_NAAF_AR_ENABLE_EXPRESSION, false );
                        }
                        catch( Throwable t ) {

                            naafEnabled = false;
                        }
                    }
                }
            }
        }

        // Always written, so later readers see an explicit "true" or "false" even where the
        // original flag was absent.
        properties.setProperty( PROP_OSP_NAAF_ENABLED, Boolean.toString( naafEnabled ) );
        if ( !naafEnabled ) removeNaafProperties( properties );
    }

    /**
     * Replaces the named property with a re-namespaced expression fragment, or leaves it removed.
     * The property is removed before anything else, so an undefined value, a missing root element
     * or a null expression simply ends with the key absent. Parse and build errors are logged and
     * rethrown with the key already removed, and the caller then disables NAAF.
     */
    private static void setupEnableExpression(
            final Properties properties,
            final String sPropertyName,
            final boolean bProcessAttributes )
            throws XmlParseException, ExpressionException {

        String sEnableXml = properties.getProperty( sPropertyName );
        properties.remove( sPropertyName );     // Ignore purely-whitespace property values or those with invalid content.
        if ( !StringUtil.isDefined( sEnableXml ) ) return;

        // NAAF enable expression is expected to be base64-encoded XML or just XML.
        byte[] xmlData;
        // Text not recognised as XML is taken as base64; the decoded bytes are parsed without any
        // further check.
        if ( !XMLUtil.isLikelyXml( sEnableXml ) ) {

            xmlData = Base64Util.decode( sEnableXml );
        }
        else {

            xmlData = StringUtil.toUTF8Bytes( sEnableXml );
        }

        Document doc;
        try {

            doc = XMLUtil.documentFromInputStream( new ByteArrayInputStream( xmlData ) );
        }
        catch ( XmlParseException e ) {

            ConfigLogger.log( ConfigLogger.Level.ERROR,
                    "Invalid enable expression XML in property named: {0}",
                    e, sPropertyName );
            throw e;
        }

        Element eltRoot = doc.getDocumentElement();
        // A document with no root element is skipped silently, and NAAF stays enabled.
        if ( eltRoot == null ) return;

        // The parsing factory uses the namespace of the input's own root, so the expression can
        // arrive in any namespace the factory supports.
        XmlFactory     xmlFactory = XmlFactory.newGeneralInstance( XMLUtil.getNamespace( eltRoot ) );
        SelectExpression expr;

        try {

            expr = xmlFactory.fromXml( doc );
            // A well-formed document holding no expression only warns; the key stays removed and
            // NAAF remains enabled.
            if ( expr == null ) {

                ConfigLogger.log( ConfigLogger.Level.WARN,
                        "No enable expression found in non-empty property value " + sPropertyName );
                return;
            }
        }
        catch ( ExpressionParseException e ) {

            ConfigLogger.log( ConfigLogger.Level.ERROR,
                    "Invalid enable expression XML in property named: {0}",
                    e, sPropertyName );
            throw e;
        }

        if ( bProcessAttributes ) {

            // Each collection of target attribute names is passed on so the attribute map includes
            // the attributes the expression reads.
            for ( Collection<String> names : expr.getTargetAttributeNames() ) {

                AttrMapPropertiesGenerator.addDiscoveredAttrs( properties, names );
            }
        }

        // Re-generate the XML and put it back in properties as a DocumentFragment.
        xmlFactory = XmlFactory.newGeneralInstance( CFGOConstants.CFGO_NS );

        // A new document in the CFGO namespace factory receives the rebuilt element, and the
        // fragment created below belongs to that document.
        doc = XMLUtil.newDocument();
        Element eltExpr;
        try {

            eltExpr = xmlFactory.toXml( doc, expr );
        }
        catch( ExpressionException e ) {

            ConfigLogger.log( ConfigLogger.Level.ERROR,
                    "Error constructing enable expression XML for property named: {0}",
                    e, sPropertyName );
            throw e;
        }

        DocumentFragment frag = doc.createDocumentFragment();
        frag.appendChild( eltExpr );

        // Stored as a fragment, so getProperty now returns null for this key.
        properties.put( sPropertyName, frag );
    }

    /**
     * Removes every key under either NAAF prefix except the preserved keys. It goes through the
     * key-set iterator's remove so the map is not modified while it is being iterated.
     */
    private static void removeNaafProperties( final Properties properties ) {

        for ( final Iterator<Object> it = properties.keySet().iterator(); it.hasNext(); ) {

            // toString allows for non-String keys in the map.
            final String sKey = it.next().toString();
            if ( !PRESERVE_PROPERTIES.contains( sKey ) &&
                 ( sKey.startsWith( IDM_NAAF_PROPERTIES_PREFIX ) ||
                   sKey.startsWith( AR_NAAF_PROPERTIES_PREFIX ) ) ) {

                  it.remove();
            }
        }
    }

    /**
     * Jackson binding target for one server entry. Absent int fields stay 0, which the caller
     * reads as "use the default" or "leave unset".
     */
    private static class NaafServer {

        @JsonProperty( "url" )
        public String getUrl() { return m_url; }
        public void setUrl( String sUrl ) { m_url = sUrl; }
        private String m_url;

        @JsonProperty( "percentLoad" )
        public int getPercentLoad() { return m_percentLoad; }
        public void setPercentLoad( int nPercentLoad ) { m_percentLoad = nPercentLoad; }
        private int m_percentLoad;

        @JsonProperty( "connectTimeout" )
        public int getConnectTimeout() { return m_connectTimeout; }
        public void setConnectTimeout( int nConnectTimeout ) { m_connectTimeout = nConnectTimeout; }
        private int m_connectTimeout;

        @JsonProperty( "readTimeout" )
        public int getReadTimeout() { return m_readTimeout; }
        public void setReadTimeout( int nReadTimeout ) { m_readTimeout = nReadTimeout; }
        private int m_readTimeout;
    }
}
