/*
 * Turns flat input properties into OAuth 2 client definitions and logout redirect entries, each
 * stored as a DOM fragment in the result properties. generateOtherProperties finds every key
 * ending in ".clientID" and builds a Client from the key's prefix and the properties under it. The
 * Client constructor reads and checks all per-client settings once, and its append methods then
 * write the XML. JWTProperties and AccessTokenProperties hold the property-name suffixes that
 * getJWTAlgs and getAccessTokenSettings read. JWTAlgorithms and AccessTokenSettings carry the
 * parsed values. The LogoutUrlHandler subclasses supply a default logout URL for clients with
 * known names.
 */
package com.raltarex.osp.uaconfig;

import com.raltarex.ism.config.IConfiguration;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.oidp.configuration.protocol.oauth2.CFGKeySet;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AccessTokenFormat;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AccessTokenFormat.Format;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Client;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Client.CFGTemplateOverride;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Client.ClientType;
import internal.osp.oidp.configuration.protocol.oauth2.CFGRedirectUrlList;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.ContentEncryptionAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.KeyManagementAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.SignatureAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.oic.CFGOpenIdConnect;
import internal.osp.oidp.configuration.xml.schema.CFGRedirectUrl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <code>osp.clients.*</code> property generator.
 */
public class ClientPropertiesGenerator implements OtherPropertyGenerator
{
    /**
     * The response_type tokens accepted in a client's ".response-types" list. INVALID is the
     * receiver used for parsing in the constructor, and append's switch sends it to the default
     * branch, which logs a warning.
     */
    private static enum GrantTypeSpecifier implements XMLEnum<GrantTypeSpecifier>
    {
        INVALID( "invalid" ),
        CODE( "code" ),
        TOKEN( "token" ),
        PASSWORD( "password" ),
        CLIENT_CREDENTIALS( "client_credentials" );

        private final String m_xml;

        private GrantTypeSpecifier( String xml )
        {
            m_xml = xml;
        }

        @Override
        public GrantTypeSpecifier fromXml( String xml )
        {
            // Delegates to XMLEnumImpl with this constant as the reference instance, so the result
            // does not depend on which constant the call is made on.
            return XMLEnumImpl.fromXml( xml, this );
        }

        @Override
        public String toXml()
        {
            return m_xml;
        }

        @Override
        public GrantTypeSpecifier[] enumValues()
        {
            return values();
        }
    }

    /**
     * Holds the three property-name suffixes for one JWT's signature, key management and content
     * encryption algorithms. getJWTAlgs appends each suffix to a client prefix, so one instance
     * serves every client.
     */
    private static class JWTProperties
    {
        private final String m_sigAlgSuffix;
        private final String m_kwAlgSuffix;
        private final String m_ceAlgSuffix;

        JWTProperties( String sigAlgSuffix, String kwAlgSuffix, String ceAlgSuffix )
        {
            m_sigAlgSuffix = sigAlgSuffix;
            m_kwAlgSuffix = kwAlgSuffix;
            m_ceAlgSuffix = ceAlgSuffix;
        }

        public String getSigAlgSuffix()
        {
            return m_sigAlgSuffix;
        }

        public String getKWAlgSuffix()
        {
            return m_kwAlgSuffix;
        }

        public String getCEAlgSuffix()
        {
            return m_ceAlgSuffix;
        }
    }

    /**
     * For prefix "p.rbpm" the ID token signature algorithm is read from
     * "p.rbpm.oic.signatureAlgorithm".
     */
    private static final JWTProperties IDTOKEN_PROPERTIES =
        new JWTProperties( ".oic.signatureAlgorithm", ".oic.keyManagementAlgorithm", ".oic.contentEncryptionAlgorithm" );

    private static final JWTProperties USERINFO_PROPERTIES =
        new JWTProperties( ".oic.userInfoSignatureAlgorithm", ".oic.userInfoKeyManagementAlgorithm",
            ".oic.userInfoContentEncryptionAlgorithm" );

    /**
     * Adds the access token's format and encrypt-private-data suffixes to the three algorithm
     * suffixes, so getAccessTokenSettings can pass the same object to getJWTAlgs.
     */
    private static class AccessTokenProperties extends JWTProperties
    {
        private final String m_formatSuffix;
        private final String m_encryptPDSuffix;

        AccessTokenProperties( String formatSuffix, String sigAlgSuffix, String kwAlgSuffix, String ceAlgSuffix,
                               String encryptPDSuffix )
        {
            super( sigAlgSuffix, kwAlgSuffix, ceAlgSuffix );
            
            m_formatSuffix = formatSuffix;
            m_encryptPDSuffix = encryptPDSuffix;
        }

        public String getFormatSuffix()
        {
            return m_formatSuffix;
        }

        public String getEncryptPDSuffix()
        {
            return m_encryptPDSuffix;
        }
    }

    private static final AccessTokenProperties ACCESS_TOKEN_PROPERTIES =
        new AccessTokenProperties( ".access-token-format.format", ".access-token-format.signatureAlgorithm",
            ".access-token-format.keyManagementAlgorithm", ".access-token-format.contentEncryptionAlgorithm",
            ".access-token-format.encryptPrivateData" );

    /**
     * Public so other code can build the same per-client logout URL key. A client reads it
     * together with the return-param-name key, and the handler default applies when either is
     * absent.
     */
    public static final String CLIENT_LOGOUT_URL_SUFFIX = ".logout.url";
    private static final String CLIENT_LOGOUT_URL_PARAM_NAME = ".logout.return-param-name";
    /**
     * When this JWKS property is defined, the client's key set comes only from it and the keystore
     * properties are ignored.
     */
    private static final String CLIENT_JWKS_SUFFIX = ".keyset.jwks";

    // Ex: If property name is v.osp.clients.user_portal then client name is "user_portal"
    private static final String CLIENT_ID_SUFFIX = ".clientID";
    /**
     * This is a password key looked up through IConfiguration.getPassword, not through the plain
     * properties.
     */
    private static final String CLIENT_SECRET_SUFFIX = ".clientPass";
    private static final String CLIENT_REDIRECT_URI_SUFFIX = ".redirect.url";
    /**
     * The value is a single-space-separated list, and each entry is trimmed and added after the
     * generated redirect URIs.
     */
    private static final String CLIENT_ADDITIONAL_REDIRECT_URIS_SUFFIX = ".additional.redirect.urls";
    /**
     * Comma-separated, with optional spaces or tabs around each comma. When it is absent or empty,
     * all response types are allowed and no template override is written.
     */
    private static final String CLIENT_RESPONSE_TYPES_SUFFIX = ".response-types";
    private static final String CLIENT_ROTATE_REFRESH_TOKENS_SUFFIX = ".rotateRefreshTokens";
    private static final String CLIENT_REFRESH_TOKEN_TTL_SUFFIX = ".refreshTokenTTL";
    /**
     * A value from 0 to 100 is kept as a percentage. Negative values, values of 101 or more and a
     * missing property all mean no percentage is written.
     */
    private static final String CLIENT_REFRESH_TOKEN_TTL_PERCENTAGE_SUFFIX = ".refreshTokenTTLPercentage";
    private static final String CLIENT_OIC_ENABLED_SUFFIX = ".oic.enabled";
    private static final String CLIENT_ENC_KEYSTORE_SUFFIX = ".keyset.enc.keystore";
    private static final String CLIENT_ENC_STORETYPE_SUFFIX = ".keyset.enc.keystore-type";
    private static final String CLIENT_ENC_STOREPASS_SUFFIX = ".keyset.enc.keystore-pwd";
    private static final String CLIENT_ENC_KEYALIAS_SUFFIX = ".keyset.enc.keystore.key-alias";
    private static final String CLIENT_SIG_KEYSTORE_SUFFIX = ".keyset.sig.keystore";
    private static final String CLIENT_SIG_STORETYPE_SUFFIX = ".keyset.sig.keystore-type";
    private static final String CLIENT_SIG_STOREPASS_SUFFIX = ".keyset.sig.keystore-pwd";
    private static final String CLIENT_SIG_KEYALIAS_SUFFIX = ".keyset.sig.keystore.key-alias";

    /**
     * The encryption and signing keystores are read in this order. Each is added to the key set
     * only when its keystore, password and alias properties are all defined, while the store type
     * may be missing.
     */
    private static final Collection<? extends KeysPropertiesGenerator.KeyStoreProperties> CLIENT_KEYSTORE_SUFFIXES =
        CollectionUtil.finalCollection(
            new KeysPropertiesGenerator.KeyStoreProperties( CFGOKeyStore.KeyStoreUse.ENCRYPTING, CLIENT_ENC_KEYSTORE_SUFFIX,
                CLIENT_ENC_STORETYPE_SUFFIX, CLIENT_ENC_STOREPASS_SUFFIX, CLIENT_ENC_KEYALIAS_SUFFIX ),
            new KeysPropertiesGenerator.KeyStoreProperties( CFGOKeyStore.KeyStoreUse.SIGNING, CLIENT_SIG_KEYSTORE_SUFFIX,
                CLIENT_SIG_STORETYPE_SUFFIX, CLIENT_SIG_STOREPASS_SUFFIX, CLIENT_SIG_KEYALIAS_SUFFIX ) );

    /**
     * Result key whose value is a DocumentFragment of client elements, not a string.
     */
    public static final String PROP_OSP_CLIENTS = "com.raltarex.idm.osp.clients";

    /**
     * Non-static inner class so the constructor can reach getPropertiesSupplier for host aliases.
     * All settings are final and fixed in the constructor, and the append methods only turn them
     * into configuration objects.
     */
    private class Client implements Comparable<Client>, HasBuildString
    {
        private final String m_name;
        private final String m_id;
        private final String m_secret;
        private final Collection<String> m_redirectUris;
        private final Collection<GrantTypeSpecifier> m_grantTypes;
        private final String m_logoutUrl;
        private final String m_returnParamName;
        private final TernaryValue m_oicEnabled;
        private final JWTAlgorithms m_idTokenAlgs;
        private final JWTAlgorithms m_userInfoAlgs;
        private final CFGKeySet m_keySet;
        private final AccessTokenSettings m_accessTokenSettings;
        private final TernaryValue m_rotateRefreshTokens;
        private final Long m_refreshTokenTTL;
        /**
         * Copied from the shared public refresh token TTL property, not from a per-client key, and
         * used only when the client turns out to be public and has no TTL of its own.
         */
        private final long m_publicRefreshTokenTTL; // For public client
        private final Integer m_refreshTokenTTLPercentage;

        /**
         * The name argument is the full property prefix, for example "a.b.sspr", and m_name keeps
         * only "sspr". Steps run in a set order: redirect URIs are built first because the logout
         * handler reads the first one, and grant types are set before the secret check that
         * consults them.
         */
        Client( final String name, final String id, final Properties properties, IConfiguration config )
        {
            // The client name is the last dot separated component of the property prefix
            int pos = name.lastIndexOf( '.' );
            if( pos >= 0 )
                m_name = name.substring( pos + 1 );
            else
                m_name = name;
            
            m_id = id;

            // Checked before any logging so a blank ID fails fast with no partial client.
            if( !StringUtil.isDefined( getId() ) )
                throw new IllegalArgumentException( "Client ID may not be null or empty" );

            // Log lines for this client are grouped between start and commit, and commit runs in
            // finally so the group is closed even if a setting throws IllegalArgumentException.
            ConfigLogger.start();
            try
            {
                ConfigLogger.log( ConfigLogger.Level.DEBUG, "\nCreating OAuth client ''{0}''", m_id );

                // Initialised before use because getRedirectUris only returns this field, and
                // insertion order matters: the first entry is the specified redirect used for
                // logout defaults.
                m_redirectUris = new ArrayList<>();

                String redirectUri = properties.getProperty( name + CLIENT_REDIRECT_URI_SUFFIX );

                // The redirect.url property is optional
                if( StringUtil.isDefined( redirectUri ) )
                {
                    getRedirectUris().add( redirectUri );

                    // Create and register alternate URIs
                    GenericURI redirect = new GenericURI( redirectUri );
                    String host = redirect.getHost();
                    if( host != null )
                    {
                        // Other host names the supplier maps to this host. The redirect host
                        // itself is removed so it is not registered twice.
                        Collection<String> hosts = getPropertiesSupplier().getHostSpecifiers( host );
                        hosts.remove( host );

                        GenericURI alternateRedirectUri = null;

                        // The alternate URI switches between the scheme's default port given explicitly and no port
                        if( "http".equalsIgnoreCase( redirect.getScheme() ) )
                        {
                            if( redirect.getPort() == DEFAULT_HTTP_PORT )
                            {
                                alternateRedirectUri = new GenericURI( redirect );
                                alternateRedirectUri.setPort( -1 );
                            }                            
                            else if( redirect.getPort() == -1 )
                            {
                                alternateRedirectUri = new GenericURI( redirect );
                                alternateRedirectUri.setPort( DEFAULT_HTTP_PORT );
                            }
                        }
                        else if( "https".equalsIgnoreCase( redirect.getScheme() ) )
                        {
                            if( redirect.getPort() == DEFAULT_HTTPS_PORT )
                            {
                                alternateRedirectUri = new GenericURI( redirect );
                                alternateRedirectUri.setPort( -1 );
                            }
                            else if( redirect.getPort() == -1 )
                            {
                                alternateRedirectUri = new GenericURI( redirect );
                                alternateRedirectUri.setPort( DEFAULT_HTTPS_PORT );
                            }
                        }

                        if( alternateRedirectUri != null )
                            getRedirectUris().add( alternateRedirectUri.toString() );

                        // Register the redirect URIs for each other host name of this host
                        for( String hostName : hosts )
                        {
                            GenericURI uri = new GenericURI( redirect );
                            uri.setHost( hostName );

                            String uriString = uri.toString();
                            getRedirectUris().add( uriString );

                            // If alternating HTTP port to/from default also register this variation
                            if( alternateRedirectUri != null )
                            {
                                GenericURI altUri = new GenericURI( alternateRedirectUri );
                                altUri.setHost( hostName );
                                getRedirectUris().add( altUri.toString() );
                            }

                        }
                    }
                    // The check avoids iterating the URIs when debug logging is off.
                    if( ConfigLogger.isLoggable( ConfigLogger.Level.DEBUG ) )
                    {
                        for( String uri : getRedirectUris() )
                            ConfigLogger.log( ConfigLogger.Level.DEBUG, "\tRedirect URI: {0}", uri );
                    }
                }

                String additionalRedirects = properties.getProperty( name + CLIENT_ADDITIONAL_REDIRECT_URIS_SUFFIX );
                if( StringUtil.isDefined( additionalRedirects ) )
                {
                    // These entries are added verbatim, without port or host-alias variants.
                    for( String uri : additionalRedirects.split( " " ) )
                        getRedirectUris().add( uri.trim() );
                }

                String responseTypes = properties.getProperty( name + CLIENT_RESPONSE_TYPES_SUFFIX );

                if( !StringUtil.isDefined( responseTypes ) )
                {
                    // If not specified all response types are allowed
                    m_grantTypes = null;
                    ConfigLogger.log( ConfigLogger.Level.DEBUG, "\tSupported OAuth response_type values: all" );
                }
                else
                {
                    // A LinkedHashSet keeps the configured order and drops repeats, so "code,
                    // token, code" yields CODE then TOKEN. Its capacity is sized for the full set
                    // of constants.
                    m_grantTypes = new LinkedHashSet<>( CollectionUtil.getHashInitialCapacity( GrantTypeSpecifier.values().length ) );

                    for( String responseType : responseTypes.split( "[ \\t]*,[ \\t]*" ) )
                    {
                        // Each token is mapped through XMLEnum.fromXml. Unlike the JWT algorithm
                        // parsing, nothing here turns a result back into null.
                        GrantTypeSpecifier gt = GrantTypeSpecifier.INVALID.fromXml( responseType );
                        m_grantTypes.add( gt );
                    }

                    if( ConfigLogger.isLoggable( ConfigLogger.Level.DEBUG ) )
                    {
                        // Builds a comma-joined list such as "code,token" for the debug line.
                        boolean first = true;
                        StringBuilder sb = new StringBuilder( "\tSupported OAuth response_type values: " );
                    
                        for( GrantTypeSpecifier gt : getGrantTypes() )
                        {
                            if( first )
                                first = false;
                            else
                                sb.append( ',' );
                            
                            sb.append( gt.toXml() );
                        }

                        ConfigLogger.log( ConfigLogger.Level.DEBUG, sb.toString() );
                    }
                }
                                
                // The shared secret can be empty only if we aren't supporting client credential or password grant types
                final boolean secretDefined;
                // The password is read only to test for emptiness. The try-with-resources closes
                // the holder right after the check, so the plain value is not kept.
                try( PasswordHolder holder = new PasswordHolder( config.getPassword( name + CLIENT_SECRET_SUFFIX ) ) )
                {
                    secretDefined = !ArrayUtil.isEmpty( holder.getPassword() );
                }
                if( !secretDefined )
                {
                    // getGrantTypes returns an empty list when no response types were configured,
                    // so a missing secret is rejected only when the list explicitly names
                    // client_credentials or password.
                    if( getGrantTypes().contains( GrantTypeSpecifier.CLIENT_CREDENTIALS ) ||
                        getGrantTypes().contains( GrantTypeSpecifier.PASSWORD ) )
                    {
                        throw new IllegalArgumentException( "Client shared secret for '" + m_id + "' may not be null or empty" );
                    }

                    m_secret = null;
                }
                else
                    m_secret = "${" + name + CLIENT_SECRET_SUFFIX + "}";

                String logoutUrl = properties.getProperty( name + CLIENT_LOGOUT_URL_SUFFIX );
                String logoutUrlParamName = properties.getProperty( name + CLIENT_LOGOUT_URL_PARAM_NAME );
                
                // Falls back to the handler for the client name when either logout property is
                // missing. Both values are then taken from the handler, which replaces one that
                // was given, but only when a handler exists and there is at least one redirect
                // URI.
                if( logoutUrl == null || logoutUrlParamName == null )
                {
                    LogoutUrlHandler handler = LOGOUT_URL_HANDLERS.get( getName() );
                    if( handler != null && getSpecifiedRedirectUri() != null )
                    {
                        logoutUrl = handler.getUrl( getSpecifiedRedirectUri() );
                        logoutUrlParamName = handler.getReturnParamName();
                    }
                }

                m_logoutUrl = logoutUrl;
                m_returnParamName = logoutUrlParamName;

                // Only logged when both are non-empty, the same pair appendRedirectUrlXml needs,
                // though that method tests only for null.
                if( StringUtil.isDefined( getLogoutUrl() ) &&
                    StringUtil.isDefined( getReturnParamName() ) )
                {
                    ConfigLogger.log( ConfigLogger.Level.DEBUG, "\tLogout URL: " + getLogoutUrl() );
                    ConfigLogger.log( ConfigLogger.Level.DEBUG, "\tLogout URL return parameter name: " + getReturnParamName() );
                }

                TernaryValue oicEnabled = TernaryValue.UNDEFINED;

                String oicEnabledProp = properties.getProperty( name + CLIENT_OIC_ENABLED_SUFFIX );
                // UNDEFINED stays when the property is missing, which lets append leave the OpenID
                // Connect enabled flag unset.
                if( StringUtil.isDefined( oicEnabledProp ) )
                    oicEnabled = TernaryValue.UNDEFINED.fromXml( oicEnabledProp );

                m_oicEnabled = oicEnabled;

                // Each call returns null when no algorithm is configured, and append uses null to
                // skip that part of the XML.
                m_idTokenAlgs = getJWTAlgs( name, properties, IDTOKEN_PROPERTIES );
                m_userInfoAlgs = getJWTAlgs( name, properties, USERINFO_PROPERTIES );
                m_accessTokenSettings = getAccessTokenSettings( name, properties );

                CFGKeySet keySet = null;

                String jwksString = properties.getProperty( name + CLIENT_JWKS_SUFFIX );
                if( StringUtil.isDefined( jwksString ) )
                {
                    keySet = new CFGKeySet();

                    try
                    {
                        // Parse or validation failures are rethrown as IllegalArgumentException
                        // that names the property key, which aborts this client and so the whole
                        // generation run.
                        keySet.setJWKS( jwksString );
                    }
                    catch( JSONParseException | JWValidationException e )
                    {
                        throw new IllegalArgumentException( "JWKS from property '" + name + CLIENT_JWKS_SUFFIX +
                                                            "' doesn't parse or is invalid",  e );
                    }
                }
                else
                {
                    for( KeysPropertiesGenerator.KeyStoreProperties ksProps : CLIENT_KEYSTORE_SUFFIXES )
                    {
                        String keyStore = properties.getProperty( name + ksProps.getKeyStoreProperty() );
                        String storeType = properties.getProperty( name + ksProps.getStoreTypeProperty() );
                        String storePass = properties.getProperty( name + ksProps.getStorePassProperty() );
                        String keyAlias = properties.getProperty( name + ksProps.getKeyAliasProperty() );

                        if( !StringUtil.isDefined( keyStore ) ||
                            !StringUtil.isDefined( storePass ) ||
                            !StringUtil.isDefined( keyAlias ) )
                        {
                            continue;
                        }

                        // Created lazily, so the key set stays null when neither keystore is
                        // complete, and setKeySet then receives null.
                        if( keySet == null )
                            keySet = new CFGKeySet();

                        // The keystore use comes from the suffix entry, so the ".keyset.enc"
                        // properties always produce an ENCRYPTING keystore.
                        CFGOKeyStore cfgKeyStore = new CFGOKeyStore( ksProps.getUse(), storePass );

                        cfgKeyStore.setKeyStore( keyStore );

                        cfgKeyStore.setType( storeType );

                        cfgKeyStore.setKeyPairAlias( keyAlias );

                        keySet.addKeyStore( cfgKeyStore );
                    }
                }

                m_keySet = keySet;

                String rotateTokensString = properties.getProperty( name + CLIENT_ROTATE_REFRESH_TOKENS_SUFFIX );

                TernaryValue rotateTokens = TernaryValue.UNDEFINED;
                // Boolean.parseBoolean maps anything other than a case-insensitive "true" to
                // FALSE, so "yes" turns rotation off rather than leaving it undefined.
                if( StringUtil.isDefined( rotateTokensString ) )
                    rotateTokens = ( Boolean.parseBoolean( rotateTokensString ) ) ? TernaryValue.TRUE : TernaryValue.FALSE;

                m_rotateRefreshTokens = rotateTokens;

                // Zero, a negative value or a missing property gives null, meaning no per-client
                // TTL. For example 3600 is kept and 0 is not.
                long ttl = PropertiesUtil.getLongProperty( properties, name + CLIENT_REFRESH_TOKEN_TTL_SUFFIX, 0 );
                if( ttl <= 0  )
                    m_refreshTokenTTL = null;
                else
                    m_refreshTokenTTL = ttl;
                
                // A global key, not prefixed by the client name, with the supplier's default when
                // absent.
                m_publicRefreshTokenTTL = PropertiesUtil.getLongProperty( properties,
                    BasePropertiesSupplier.PROP_OSP_PUBLIC_REFRESH_TOKEN_TTL, BasePropertiesSupplier.DEFAULT_OSP_PUBLIC_REFRESH_TOKEN_TTL );

                // Defaults to 101, a value outside the 0 to 100 range, so "not set" and "out of
                // range" collapse to null. For example 50 gives 50, -5 becomes 101 and then null,
                // and 150 gives null.
                int ttlPercentage = PropertiesUtil.getIntegerProperty( properties, name + CLIENT_REFRESH_TOKEN_TTL_PERCENTAGE_SUFFIX, 101 );
                if( ttlPercentage < 0 )
                    ttlPercentage = 101;

                m_refreshTokenTTLPercentage = ( ttlPercentage >= 101 ) ? null : ttlPercentage;

            }
            finally
            {
                ConfigLogger.commit();
            }
        }

        /**
         * Reads the three algorithm properties named by jwtProperties under the prefix. A value
         * that parses to the DEFAULT or NONE constant counts as not set, and the result is null
         * unless at least one algorithm remains.
         */
        private JWTAlgorithms getJWTAlgs( final String prefix, final Properties properties, final JWTProperties jwtProperties )
        {
            SignatureAlgorithm sigAlg = null;
            KeyManagementAlgorithm kwAlg = null;
            ContentEncryptionAlgorithm ceAlg = null;

            String sigAlgString = properties.getProperty( prefix + jwtProperties.getSigAlgSuffix() );
            if( StringUtil.isDefined( sigAlgString ) )
            {
                sigAlg = SignatureAlgorithm.DEFAULT.fromXml( sigAlgString );
                if( sigAlg == SignatureAlgorithm.DEFAULT )
                    sigAlg = null;
            }

            String keyMgmtAlgString = properties.getProperty( prefix + jwtProperties.getKWAlgSuffix() );
            if( StringUtil.isDefined( keyMgmtAlgString ) )
            {
                // NONE is both the parse receiver and a value treated as unset, so an explicit "no
                // key management" setting is dropped.
                kwAlg = KeyManagementAlgorithm.NONE.fromXml( keyMgmtAlgString );
                if( kwAlg == KeyManagementAlgorithm.NONE )
                    kwAlg = null;
            }

            String contentEncAlgString = properties.getProperty( prefix + jwtProperties.getCEAlgSuffix() );
            if( StringUtil.isDefined( contentEncAlgString ) )
            {
                ceAlg = ContentEncryptionAlgorithm.DEFAULT.fromXml( contentEncAlgString );
                if( ceAlg == ContentEncryptionAlgorithm.DEFAULT )
                    ceAlg = null;
            }

            JWTAlgorithms ret = null;
            if( sigAlg != null || kwAlg != null || ceAlg != null )
                ret = new JWTAlgorithms( sigAlg, kwAlg, ceAlg );

            return ret;
        }

        /**
         * Reuses getJWTAlgs for the three algorithm suffixes, then adds format and
         * encrypt-private-data. Settings are created only if a format or an algorithm is present,
         * so an encrypt-private-data value on its own produces nothing.
         */
        private AccessTokenSettings getAccessTokenSettings( final String prefix, final Properties properties )
        {
            JWTAlgorithms algs = getJWTAlgs( prefix, properties, ACCESS_TOKEN_PROPERTIES );

            String accessTokenFormatString = properties.getProperty( prefix + ACCESS_TOKEN_PROPERTIES.getFormatSuffix() );

            Format tokenFormat = null;
            if( StringUtil.isDefined( accessTokenFormatString ) )
                tokenFormat = Format.OPAQUE.fromXml( accessTokenFormatString );

            TernaryValue encryptPrivateData = TernaryValue.UNDEFINED;
            String encryptPrivateDataString = properties.getProperty( prefix + ACCESS_TOKEN_PROPERTIES.getEncryptPDSuffix() );
            if( StringUtil.isDefined( encryptPrivateDataString ) )
                encryptPrivateData = TernaryValue.UNDEFINED.fromXml( encryptPrivateDataString );

            AccessTokenSettings settings = null;
            // A null algs is accepted because the JWTAlgorithms copy constructor maps null to
            // three null algorithms.
            if( tokenFormat != null || algs != null )
                settings = new AccessTokenSettings( tokenFormat, algs, encryptPrivateData );

            return settings;
        }

        public String getName()
        {
            return m_name;
        }

        public String getId()
        {
            return m_id;
        }

        public String getSecret()
        {
            return m_secret;
        }

        public Collection<String> getRedirectUris()
        {
            return m_redirectUris;
        }

        /**
         * The first redirect URI in insertion order, which is the ".redirect.url" value when
         * defined and otherwise the first additional URI. It is null only when there are no URIs.
         */
        public String getSpecifiedRedirectUri()
        {
            return CollectionUtil.getFirst( getRedirectUris() );
        }

        /**
         * Never returns null, which lets callers use contains and isEmpty without checks. Both
         * null and an empty set mean all grant types.
         */
        public Collection<? extends GrantTypeSpecifier> getGrantTypes()
        {
            return ( m_grantTypes != null ) ? m_grantTypes : Collections.<GrantTypeSpecifier>emptyList();
        }

        public String getLogoutUrl()
        {
            return m_logoutUrl;
        }

        public String getReturnParamName()
        {
            return m_returnParamName;
        }

        public TernaryValue getOicEnabled()
        {
            return m_oicEnabled;
        }

        public JWTAlgorithms getIdTokenAlgs()
        {
            return m_idTokenAlgs;
        }

        public JWTAlgorithms getUserInfoAlgs()
        {
            return m_userInfoAlgs;
        }

        public CFGKeySet getKeySet()
        {
            return m_keySet;
        }

        public AccessTokenSettings getAccessTokenSettings()
        {
            return m_accessTokenSettings;
        }

        public TernaryValue getRotateRefreshTokens()
        {
            return m_rotateRefreshTokens;
        }

        public Long getRefreshTokenTTL()
        {
            return m_refreshTokenTTL;
        }

        public long getPublicRefreshTokenTTL()
        {
            return m_publicRefreshTokenTTL;
        }

        public Integer getRefreshTokenTTLPercentage()
        {
            return m_refreshTokenTTLPercentage;
        }

        /**
         * Builds the CFGOAuth2Client from the parsed settings and appends it under node. The
         * template override, OpenID Connect and token format objects are created only when some
         * setting calls for them, so unset values fall back to whatever CFGOAuth2Client uses by
         * default.
         */
        public Element append( final Node node )
        {
            CFGTemplateOverride template = null;

            if( !CollectionUtil.isEmpty( getGrantTypes() ) )
            {
                template = new CFGTemplateOverride();

                // All flags start false so that only the listed types are enabled. For example
                // "code,client_credentials" enables authorization code, refresh tokens and client
                // credentials but leaves implicit and password off.
                template.setSupportsAuthorizationCode( false );
                template.setSupportsImplicit( false );
                template.setSupportsROCredentials( false );
                template.setSupportsClientCredentials( false );
                template.setSupportsRefreshTokens( false );

                for( GrantTypeSpecifier gt : getGrantTypes() )
                {
                    switch( gt )
                    {
                        // Authorization code and password grants also enable refresh tokens, while
                        // implicit and client credentials do not.
                        case CODE:
                            template.setSupportsAuthorizationCode( true );
                            template.setSupportsRefreshTokens( true );
                            break;
                        case TOKEN:
                            template.setSupportsImplicit( true );
                            break;
                        case PASSWORD:
                            template.setSupportsROCredentials( true );
                            template.setSupportsRefreshTokens( true );
                            break;
                        case CLIENT_CREDENTIALS:
                            template.setSupportsClientCredentials( true );
                            break;
                        default:
                            ConfigLogger.log( ConfigLogger.Level.WARN, "Invalid value for OAuth 2 response_type" );
                            break;
                    }
                }
            }

            CFGOpenIdConnect oic = null;
            // The OpenID Connect element is built if the enabled flag or either algorithm set was
            // configured, and inside it each value is set only when present.
            if( getOicEnabled() != TernaryValue.UNDEFINED || getIdTokenAlgs() != null || getUserInfoAlgs() != null )
            {
                oic = new CFGOpenIdConnect();

                if( getOicEnabled() != TernaryValue.UNDEFINED )
                    oic.setEnabled( getOicEnabled() == TernaryValue.TRUE );

                if( getIdTokenAlgs() != null )
                {
                    if( getIdTokenAlgs().getSigAlg() != null )
                        oic.setSignatureAlgorithm( getIdTokenAlgs().getSigAlg() );

                    if( getIdTokenAlgs().getKMAlg() != null )
                        oic.setKeyManagementAlgorithm( getIdTokenAlgs().getKMAlg() );

                    if( getIdTokenAlgs().getCEAlg() != null )
                        oic.setContentEncryptionAlgorithm( getIdTokenAlgs().getCEAlg() );
                }

                if( getUserInfoAlgs() != null )
                {
                    if( getUserInfoAlgs().getSigAlg() != null )
                        oic.setUserInfoSignatureAlgorithm( getUserInfoAlgs().getSigAlg() );

                    if( getUserInfoAlgs().getKMAlg() != null )
                        oic.setUserInfoKeyManagementAlgorithm( getUserInfoAlgs().getKMAlg() );

                    if( getUserInfoAlgs().getCEAlg() != null )
                        oic.setUserInfoContentEncryptionAlgorithm( getUserInfoAlgs().getCEAlg() );
                }
            }

            CFGOAuth2AccessTokenFormat tokenFormat = null;
            if( getAccessTokenSettings() != null )
            {
                tokenFormat = new CFGOAuth2AccessTokenFormat();

                if( getAccessTokenSettings().getFormat() != null )
                    tokenFormat.setFormat( getAccessTokenSettings().getFormat() );

                if( getAccessTokenSettings().getSigAlg() != null )
                    tokenFormat.setSignatureAlgorithm( getAccessTokenSettings().getSigAlg() );

                if( getAccessTokenSettings().getKMAlg() != null )
                    tokenFormat.setKeyManagementAlgorithm( getAccessTokenSettings().getKMAlg() );

                if( getAccessTokenSettings().getCEAlg() != null )
                    tokenFormat.setContentEncryptionAlgorithm( getAccessTokenSettings().getCEAlg() );

                if( getAccessTokenSettings().isEncryptPrivateData() != TernaryValue.UNDEFINED )
                    tokenFormat.setEncryptPrivateData( getAccessTokenSettings().isEncryptPrivateData() == TernaryValue.TRUE );
            }

            CFGOAuth2Client cfgClient;

            // Client secret is optional
            if( StringUtil.isDefined( getSecret() ) )
                cfgClient = new CFGOAuth2Client( getId(), getSecret(), getRedirectUris(), template, oic );
            else
                cfgClient = new CFGOAuth2Client( getId(), new CFGRedirectUrlList( getRedirectUris() ), template, oic );

            // Forced for all clients
            cfgClient.setAllowNoUserInteraction( true );

            cfgClient.setKeySet( getKeySet() );
            cfgClient.setAccessTokenFormat( tokenFormat );

            // An explicit rotateRefreshTokens setting wins, otherwise public clients get rotation
            // turned on, and other clients keep the value already in the override.
            if( getRotateRefreshTokens() != TernaryValue.UNDEFINED )
            {
                cfgClient.getTemplateOverride().setRotateRefreshTokens( getRotateRefreshTokens() == TernaryValue.TRUE );
            }
            else if( cfgClient.getClientType() == ClientType.PUBLIC )
            {
                // Public clients rotate refresh tokens unless configured otherwise
                cfgClient.getTemplateOverride().setRotateRefreshTokens( true );
            }

            // The same precedence as rotation: the client's own TTL first, then the shared public
            // TTL for public clients only.
            if( getRefreshTokenTTL() != null )
            {
                cfgClient.getTemplateOverride().setRefreshTokenTimeToLive( getRefreshTokenTTL() );
            }
            else if( cfgClient.getClientType() == ClientType.PUBLIC )
            {
                // Public clients without their own TTL get the public refresh token TTL
                cfgClient.getTemplateOverride().setRefreshTokenTimeToLive( getPublicRefreshTokenTTL() );
            }

            if( getRefreshTokenTTLPercentage() != null )
                cfgClient.getTemplateOverride().setRefreshTokenTimeToLivePercentage( getRefreshTokenTTLPercentage() );

            return cfgClient.append( node );
        }

        /**
         * Appends a logout redirect entry when both the logout URL and its return parameter name
         * are non-null, and returns null without touching node otherwise. setCompareAppOnly asks
         * for the URL to be matched by application only.
         */
        public Element appendRedirectUrlXml( final Node node )
        {
            if( getLogoutUrl() != null &&
                getReturnParamName() != null )
            {
                // The logout URL is configured for each client that has a logout URL and return parameter name
                CFGRedirectUrl redirectUrl = new CFGRedirectUrl();

                redirectUrl.setUrl( getLogoutUrl() );
                redirectUrl.setReturnParamName( getReturnParamName() );
                redirectUrl.setCompareAppOnly( true );

                return redirectUrl.append( node );
            }
            else
                return null;
        }

        @Override
        public boolean equals( final Object other )
        {
            // Equality goes through compareTo, so only the ID and secret reference count. Two
            // clients with different redirect URIs but the same ID and secret are equal, and
            // generateOtherProperties registers only the first.
            return other != null && other instanceof Client && compareTo( ( Client )other ) == 0;
        }

        @Override
        public int compareTo( final Client o )
        {
            // Orders by client ID, then by the secret strings via StringUtil.compareReferences.
            int compare = getId().compareTo( o.getId() );
            if( compare == 0 )
                compare = StringUtil.compareReferences( getSecret(), o.getSecret() );

            return compare;
        }

        /**
         * Renders only ID, secret reference, redirect URIs, grant types ("all" when none are
         * listed) and rotation, and the rotation entry is passed UNDEFINED as its default.
         */
        @Override
        public StringBuilder buildString( StringBuilder into, int depth )
        {
            StringUtil.toStringSimpleClass( into, this, depth );

            StringUtil.toString( into, "client_id", getId(), depth+1 );
            StringUtil.toString( into, "client_secret", getSecret(), depth+1 );
            StringUtil.toString( into, "redirect_uri(s)", StringUtil.toSingleString( getRedirectUris(), "," ), depth+1 );

            if( !CollectionUtil.isEmpty( getGrantTypes() ) )
                StringUtil.toString( into, "grant types", StringUtil.toSingleString( getGrantTypes(), "," ), depth+1 );
            else
                StringUtil.toString( into, "grant types", "all", depth+1 );

            StringUtil.toString( into, "rotate refresh tokens", getRotateRefreshTokens(), TernaryValue.UNDEFINED, depth+1 );

            return into;
        }

        @Override
        public final String toString()
        {
            return buildString( new StringBuilder(), 0 ).toString();
        }
    }

    /**
     * Carries up to three optional algorithms, and a null field means that algorithm was not
     * configured.
     */
    private static class JWTAlgorithms
    {
        private final SignatureAlgorithm m_sigAlg;
        private final KeyManagementAlgorithm m_kmAlg;
        private final ContentEncryptionAlgorithm m_ceAlg;

        JWTAlgorithms( SignatureAlgorithm sigAlg, KeyManagementAlgorithm kmAlg,
                       ContentEncryptionAlgorithm ceAlg )
        {
            m_sigAlg = sigAlg;
            m_kmAlg = kmAlg;
            m_ceAlg = ceAlg;
        }

        /**
         * Null-tolerant copy: a null source gives an instance with all three algorithms null.
         */
        JWTAlgorithms( final JWTAlgorithms other )
        {
            this( ( other != null ) ? other.getSigAlg() : null,
                  ( other != null ) ? other.getKMAlg() : null,
                  ( other != null ) ? other.getCEAlg() : null );
        }

        public SignatureAlgorithm getSigAlg()
        {
            return m_sigAlg;
        }

        public KeyManagementAlgorithm getKMAlg()
        {
            return m_kmAlg;
        }

        public ContentEncryptionAlgorithm getCEAlg()
        {
            return m_ceAlg;
        }
    }

    /**
     * Extends JWTAlgorithms so append can read the access token's algorithms through the same
     * getters used for ID tokens.
     */
    private static class AccessTokenSettings extends JWTAlgorithms
    {
        private final Format m_format;
        private final TernaryValue m_encryptPrivateData;

        /**
         * algs may be null, for example when only a format was configured, and the inherited
         * algorithms are then all null.
         */
        AccessTokenSettings( final Format format, final JWTAlgorithms algs, final TernaryValue encryptPrivateData )
        {
            super( algs );

            m_format = format;
            m_encryptPrivateData = encryptPrivateData;
        }

        public Format getFormat()
        {
            return m_format;
        }

        /**
         * Returns UNDEFINED when the property was absent, and append then leaves the setting
         * alone.
         */
        public TernaryValue isEncryptPrivateData()
        {
            return m_encryptPrivateData;
        }
    }

    /**
     * Supplies a default logout URL and return parameter for a client whose name matches a key in
     * LOGOUT_URL_HANDLERS. It is used only when the client's own logout properties are incomplete.
     */
    protected abstract static class LogoutUrlHandler
    {
        protected abstract String getUrl( String redirectUri );

        protected abstract String getReturnParamName();

        /**
         * Creates a GenericURI with scheme, host, port + any leading path component of the redirect URI. 
         */
        protected GenericURI getBuilder( String redirectUri )
        {
            final GenericURI uri = new GenericURI( redirectUri );
            
            GenericURI builder = new GenericURI();
            builder.setScheme( uri.getScheme() ).
                setHost( uri.getHost() ).
                setPort( uri.getPort() );
            
            // Only the first path segment is kept. A redirect whose path is ".../app/oauth/cb"
            // yields a base ending in "/app", and one with no path yields scheme, host and port
            // alone.
            List<String> pathComponents = uri.getPathComponents();
            if( !pathComponents.isEmpty() )
                builder.appendPathComponent( pathComponents.iterator().next() );            
            
            return builder;
        }

    }

    /**
     * For a redirect whose first path segment is "app", the logout URL is the same scheme, host
     * and port followed by "/app/logout.do", with return parameter "target".
     */
    private static class RbpmLogoutUrlHandler extends LogoutUrlHandler
    {
        @Override
        public String getReturnParamName()
        {
            return "target";
        }

        @Override
        public String getUrl( String redirectUri )
        {
            GenericURI builder = getBuilder( redirectUri );
            builder.appendPath( "logout.do" );
            return builder.toString();
        }
    }

    /**
     * Same base as the redirect's first path segment, followed by "public/Logout", with return
     * parameter "logoutURL".
     */
    private static class SsprLogoutUrlHandler extends LogoutUrlHandler
    {
        @Override
        public String getReturnParamName()
        {
            return "logoutURL";
        }

        @Override
        public String getUrl( final String redirectUri )
        {
            GenericURI builder = getBuilder( redirectUri );
            builder.appendPath( "public/Logout" );
            return builder.toString();
        }
    }

    /**
     * Used to build the alternate redirect URI that switches between an explicit default port and
     * no port.
     */
    private static final int DEFAULT_HTTP_PORT = 80;
    private static final int DEFAULT_HTTPS_PORT = 443;

    /**
     * Keyed by the client name, the last dot-separated part of the property prefix, so a prefix
     * ending in ".rbpm" or ".sspr" selects a handler.
     */
    private static final Map<? extends String, ? extends LogoutUrlHandler> LOGOUT_URL_HANDLERS =
        CollectionUtil.finalHashMap(
            CollectionUtil.newEntry( "rbpm", new RbpmLogoutUrlHandler() ),
            CollectionUtil.newEntry( "sspr", new SsprLogoutUrlHandler() ) );

    /**
     * Supplies host aliases for redirect URIs during Client construction.
     */
    private final BasePropertiesSupplier m_propertiesSupplier;

    /**
     * Creates an instance of a {@link ClientPropertiesGenerator} that uses the specified {@link BasePropertiesSupplier}.
     *
     * @param propertiesSupplier the {@link BasePropertiesSupplier} this instance will use
     */
    public ClientPropertiesGenerator( final BasePropertiesSupplier propertiesSupplier )
    {
        m_propertiesSupplier = propertiesSupplier;
    }

    /**
     * Returns the {@link BasePropertiesSupplier} this instance is using.
     *
     * @return the {@link BasePropertiesSupplier} this instance is using
     */
    protected BasePropertiesSupplier getPropertiesSupplier()
    {
        return m_propertiesSupplier;
    }

    /**
     * Builds every client first and writes XML only after all have been built, so an
     * IllegalArgumentException from any client's settings leaves resultProperties unchanged.
     */
    @Override
    public void generateOtherProperties( final Properties resultProperties, final Properties allInputProperties,
                                         final PropertiesSupplier supplier )
    {
        // Maps each client ID to the first client registered with it and is used only to detect
        // duplicate IDs.
        final Map<String, Client> clientIds = new TreeMap<>();
        // Holds the clients to write, in encounter order, and can contain two clients with the
        // same ID.
        final Collection<Client> clients = new ArrayList<>();

        for( Map.Entry<?,?> entry : allInputProperties.entrySet() )
        {
            String name = ( String )entry.getKey();
            String value = ( String )entry.getValue();

            if( name.endsWith( CLIENT_ID_SUFFIX ) )
            {
                String id = value;

                // Strips the ".clientID" suffix to get the prefix, so "a.b.rbpm.clientID" gives
                // "a.b.rbpm".
                name = name.substring( 0, name.indexOf( CLIENT_ID_SUFFIX ) );
                Client newClient = new Client( name, id, allInputProperties, supplier.getConfig() );
                Client existingClient = clientIds.get( id );
                if( existingClient != null )
                {
                    // Duplicate client IDs with the same shared secret are only registered once
                    if( !newClient.equals( existingClient ) )
                    {
                        ConfigLogger.log( ConfigLogger.Level.WARN, "Duplicate client ID values but client data differs (id=" + id + ")" );
                        clients.add( newClient );
                    }
                    continue;
                }

                clientIds.put( id, newClient );
                clients.add( newClient );
            }
        }

        if( !clients.isEmpty() )
        {
            // Both fragments come from one document, so every client and logout element shares the
            // same owner document.
            Document document = BasePropertiesSupplier.getNewDocument();
            DocumentFragment clientsXml = document.createDocumentFragment();
            DocumentFragment redirectUrlXml = document.createDocumentFragment();

            for( Client client : clients )
            {
                client.append( clientsXml );
                client.appendRedirectUrlXml( redirectUrlXml );
            }
            resultProperties.put( PROP_OSP_CLIENTS, clientsXml );
            // The logout-URLs key is set only when at least one client appended a redirect entry,
            // while the clients key is set whenever any client exists.
            if( redirectUrlXml.hasChildNodes() )
                resultProperties.put( BasePropertiesSupplier.PROP_OSP_LOGOUT_URLS, redirectUrlXml );
        }
    }
}
