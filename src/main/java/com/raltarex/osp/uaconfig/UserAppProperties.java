package com.raltarex.osp.uaconfig;

import com.raltarex.ism.config.ConfigurationFactory;
import com.raltarex.ism.config.IConfiguration;
import com.raltarex.ism.config.impl.ConfigurationImpl;

import internal.atlaslite.jcce.ldap.jndi.util.SearchScope;
import internal.atlaslite.jcce.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

/** <p>Provider of configuration values from the User Application.</p> */
public class UserAppProperties extends ForgotPasswordBase
{
    /** User application property that holds the authorization URL for the RBPM server */
    private static final String PROP_OSP_RBPM_AUTH_URL = "com.raltarex.rbpm.authserver.url.authorize";

    /** Redirect URL setting used as the context URL */
    public static final String PROP_RBPM_REDIRECT_URL = "com.raltarex.rbpm.redirect.url";

    /** <p>OSP property that holds the password for RBPM's truststore file.</p> */
    private static final String PROP_OSP_TRUSTSTORE_PASSWORD = "com.raltarex.idm.osp.oauth-truststore.pwd";

    /** <p>OSP property that holds the path to RBPM's truststore file.</p> */
    private static final String PROP_OSP_TRUSTSTORE_FILE = "com.raltarex.idm.osp.oauth-truststore.file";

    /** <p>OSP property that holds the type of RBPM's truststore file.</p> */
    private static final String PROP_OSP_TRUSTSTORE_TYPE = "com.raltarex.idm.osp.oauth-truststore.type";

    /** <p>RBPM property that holds the password for RBPM's truststore file.</p> */
    private static final String PROP_RBPM_TRUSTSTORE_PASSWORD = "com.raltarex.idm.ua.ldap.keystore-pwd";

    /** <p>RBPM property that holds the path to RBPM's truststore file.</p> */
    private static final String PROP_RBPM_TRUSTSTORE_FILE = "DirectoryService/realms/jndi/params/KEYSTORE_PATH";

    /** <p>RBPM property that holds the type of RBPM's truststore file.</p> */
    private static final String PROP_RBPM_TRUSTSTORE_TYPE = "com.raltarex.idm.ua.ldap.keystore-type";

    /** <p>OSP property that holds the users container DN.</p>. */
    private static final String PROP_OSP_USERS_CONTAINER = "com.raltarex.idm.osp.as.users-container-dn";

    /** <p>RBPM property that holds the users container DN.</p> */
    protected static final String PROP_RBPM_USERS_CONTAINER = "DirectoryService/realms/jndi/params/USER_ROOT_CONTAINER";

    /** <p>OSP property that holds the search scope for the users container.</p> */
    private static final String PROP_OSP_USERS_SEARCH_SCOPE = "com.raltarex.idm.osp.as.scope";

    /** <p>UA property that holds the search scope for the users container.</p> */
    private static final String PROP_RBPM_USERS_SEARCH_SCOPE = "DirectoryService/realms/jndi/params/USER_SEARCH_SCOPE";

    /** <p>OSP property that holds the naming attribute.</p> */
    static final String PROP_OSP_NAMING_ATTR = "com.raltarex.idm.osp.as.naming-attr";

    /** <p>RBPM property that holds the naming attribute.</p> */
    protected static final String PROP_RBPM_NAMING_ATTR = "DirectoryService/realms/jndi/params/LOGIN_ATTRIBUTE";

    /** <p>RBPM property that holds the LDAP hostname.</p> */
    protected static final String PROP_RBPM_LDAP_HOST = "DirectoryService/realms/jndi/params/AUTHORITY";

    /** <p>RBPM property that holds the LDAP secure port.</p> */
    protected static final String PROP_RBPM_LDAP_SECURE_PORT = "DirectoryService/realms/jndi/params/SECURE_PORT";

    /** <p>RBPM property that holds the LDAP plain port.</p> */
    protected static final String PROP_RBPM_LDAP_PLAIN_PORT = "DirectoryService/realms/jndi/params/PLAIN_PORT";

    /** <p>Indicates whether the LDAP server requires SSL to connect.</p> */
    protected static final String PROP_RBPM_LDAP_SSL = "DirectoryService/realms/jndi/params/MANDATORY_SECURE_ADMIN_CONNECTION";

    /** <p>Username for LDAP admin connection (user Application version).</p> */
    private static final String PROP_UA_ADMIN_NAME = "com.novell.idm.ldap.admin.user";

    /** <p>Password for LDAP admin connection (User Application version).</p> */
    private static final String PROP_UA_ADMIN_PWD = "com.novell.idm.ldap.admin.pass";

    //----- Property Mapping Handlers ---

    /** <p>Property mapping handlers.</p> */
    private static final Collection<? extends PropertyHandler> HANDLERS =
        CollectionUtil.finalCollection(
            //*** Mappings that can be handled simply:
            new PropertyHandler(PROP_RBPM_USERS_CONTAINER, PROP_OSP_USERS_CONTAINER, PROP_OSP_USERS_CONTAINER),
            new PropertyHandler(PROP_RBPM_NAMING_ATTR, PROP_OSP_NAMING_ATTR, PROP_OSP_NAMING_ATTR),
            new PropertyHandler(PROP_RBPM_LDAP_SSL, PROP_OSP_LDAP_USE_SSL, PROP_OSP_LDAP_USE_SSL),
            new PropertyHandler(PROP_RBPM_LDAP_HOST, PROP_OSP_LDAP_HOST, PROP_OSP_LDAP_HOST),
            //*** Port handling:
            new LdapPortHandler(),
            //Search scope
            new SearchScopeHandler(PROP_RBPM_USERS_SEARCH_SCOPE, PROP_OSP_USERS_SEARCH_SCOPE, PROP_OSP_USERS_SEARCH_SCOPE),
            new PropertyHandler(PROP_RBPM_TRUSTSTORE_PASSWORD, PROP_OSP_TRUSTSTORE_PASSWORD, PROP_OSP_TRUSTSTORE_PASSWORD),
            new PropertyHandler(PROP_RBPM_TRUSTSTORE_FILE, PROP_OSP_TRUSTSTORE_FILE, PROP_OSP_TRUSTSTORE_FILE),
            new PropertyHandler(PROP_RBPM_TRUSTSTORE_TYPE, PROP_OSP_TRUSTSTORE_TYPE, PROP_OSP_TRUSTSTORE_TYPE));

    /** <p>The instance of {@link IConfiguration} being used by this provider.</p> */
    private final IConfiguration m_config;

    /**
     * <p>The exception that was thrown when attempting to instantiate the underlying configuration implementation,
     * or {@code null} if the implementation was instantiated successfully. If this value is {@code null} but
     * {@link #m_config} contains no keys, the UA configuration was loaded but was empty for some reason.</p>
     */
    private final IllegalStateException m_error;

    /**
     * <p>Creates a new {@link UserAppProperties} instance and obtains a {@link IConfiguration} instance
     * from {@code com.raltarex.ism.config.ConfigurationFactory}. If an exception is thrown during this process, a new
     * {@link ConfigurationImpl} is created and the exception thrown is stored for later examination.</p>
     */
    public UserAppProperties()
    {
        IllegalStateException error = null;
        IConfiguration config = null;

        // Only IllegalStateException is caught here; any other exception from the factory
        // propagates out of the constructor.
        try
        {
            config = ConfigurationFactory.getInstance();
        }

        catch (final IllegalStateException ex)
        {
            //Falls back to an empty configuration and keeps the exception for later logging
            config = new ConfigurationImpl();
            // The exception is kept, not rethrown, so logUnavailability can report the cause
            // later. In the meantime the empty configuration makes isAvailable return false.
            error = ex;
        }

        m_config = config;
        m_error = error;
    }

    /**
     * <p>Returns the underlying {@link IConfiguration} from this provider.</p>
     *
     * <p>Can be {@code null} if no properties could be loaded.</p>
     *
     * @return Configuration instance.
     */
    @Override
    public IConfiguration getConfig()
    {
        return m_config;
    }

    /** @see com.raltarex.osp.uaconfig.ForgotPasswordBase#isAvailable() */
    @Override
    public boolean isAvailable()
    {
        // Presence of the LDAP host is the only availability test. An empty but loaded
        // configuration fails here with m_error still null.
        return getValue(PROP_RBPM_LDAP_HOST) != null;
    }

    /** @see com.raltarex.osp.uaconfig.ForgotPasswordBase#logUnavailability() */
    @Override
    public void logUnavailability()
    {
        // m_error is set only when the factory threw. Otherwise the host property is reported as
        // the missing value.
        if (m_error != null)
        {
            ConfigLogger.log(
                ConfigLogger.Level.ERROR,
                "User Application configuration is unavailable because the following exception was thrown:",
                m_error);
        }

        else
        {
            ConfigLogger.log(
                ConfigLogger.Level.ERROR,
                "User Application configuration is unavailable because there is no value for the property ''{0}''",
                PROP_RBPM_LDAP_HOST);
        }
    }

    /**
     * <p>Gets the LDAP username and password property keys for the current configuration implementation.</p>
     *
     * @return This method returns the UA's admin credential keys if the appropriate keys are contained in the UA
     * configuration. If the keys are not present, {@code null} is returned.
     */
    @Override
    protected UserPropertyKeys getAdmin()
    {
        // Both the name key and the password key must be present. If only one is present, the
        // result is null, just as when neither is.
        if ((getConfig() != null) &&
            getConfig().containsKey(PROP_UA_ADMIN_NAME) &&
            getConfig().containsKey(PROP_UA_ADMIN_PWD))
        {
            return new UserPropertyKeys(PROP_UA_ADMIN_NAME, PROP_UA_ADMIN_PWD);
        }

        return null;
    }

    /**
     * <p>Gets the context redirect URL from a given properties collection.</p>
     *
     * @param properties The properties collection to get the context redirect URL from.
     *
     * @return Returns the value of the {@value #PROP_RBPM_REDIRECT_URL} property.
     */
    @Override
    protected String getContextURL(final Properties properties)
    {
        // This reads the redirect URL from the given properties, not from the User Application
        // configuration.
        return properties.getProperty(PROP_RBPM_REDIRECT_URL);
    }

    /**
     * <p>Gets all of the known keys contained in the {@link #getConfig() config}.</p>
     *
     * <p>This method will return an empty {@link Collection} if {@code getConfig()} also returns an empty collection.</p>
     *
     * <p>Can return {@code null}.</p>
     *
     * @return The keys currently in use.
     */
    @Override
    protected Collection<? extends String> getKeys()
    {
        Collection<String> keys = null;

        if (m_config != null)
        {
            keys = new ArrayList<>();

            for (final String key: m_config.keys())
                keys.add(key);
        }

        // Null only when m_config is null, and empty when the configuration has no keys.
        return keys;
    }

    /**
     * <p>Gets the underlying value from the user application {@link #getConfig() configuration} for a given key.</p>
     *
     * @param key The name of the property to get.
     *
     * @return The associated value.
     */
    @Override
    protected String getValue(final String key)
    {
        // Keeps lookups null-safe so that isAvailable reports false instead of throwing when there
        // is no configuration.
        return m_config == null ? null : m_config.getString(key);
    }

    /**
     * <p>Gets the name of the alternate authorization URL property.</p>
     *
     * @return Returns {@value #PROP_OSP_RBPM_AUTH_URL}.
     */
    @Override
    protected String getAlternateAuthUrlProperty()
    {
        return PROP_OSP_RBPM_AUTH_URL;
    }

    /**
     * <p>Gets the static local {@link Collection} of {@link PropertyHandler handlers}.</p>
     *
     * @return Local collection of property handlers.
     */
    @Override
    protected Collection<? extends PropertyHandler> getPropertyHandlers()
    {
        return HANDLERS;
    }

    /** @see com.raltarex.osp.uaconfig.PropertiesSupplier#addOtherProperties(java.util.Properties, java.util.Properties) */
    @Override
    protected void addOtherProperties(final Properties properties, final Properties userAppProperties)
    {
        //None at this time.
    }

    //----- Custom Property Handler Classes -----

    /** <p>A {@link PropertyHandler} that sets the LDAP port based on the user application's SSL setting.</p> */
    @SuppressWarnings("synthetic-access")
    private static class LdapPortHandler extends PropertyHandler
    {
        /** The handler use when SSL is turned off. */
        private final PropertyHandler plainHandler;

        /** Creates a new {@link LdapPortHandler}. */
        LdapPortHandler()
        {
            super(PROP_RBPM_LDAP_SECURE_PORT, PROP_OSP_LDAP_PORT, PROP_OSP_LDAP_PORT);
            // Both handlers write the same OSP port key, and handle runs only one of them, so the
            // OSP port comes from either the secure port or the plain port.
            plainHandler = new PropertyHandler(PROP_RBPM_LDAP_PLAIN_PORT, PROP_OSP_LDAP_PORT, PROP_OSP_LDAP_PORT);
        }

        /** @see com.raltarex.osp.uaconfig.BasePropertiesSupplier.PropertyHandler#handle(java.util.Properties, java.util.Properties) */
        @Override
        public void handle(final Properties properties, final Properties userAppProperties)
        {
            // The use-ssl property must be set before this method is called
            final String useSsl = properties.getProperty(PROP_OSP_LDAP_USE_SSL);
            // This handler depends on the order of HANDLERS: the use-ssl mapping comes before
            // LdapPortHandler, so the value is already in properties. Moving it later makes this
            // throw.
            if (useSsl == null)
                throw new IllegalStateException("Use SSL property must be set before determining LDAP port");

            // Use the appropriate handler depending on the value of the SSL setting
            if (Boolean.valueOf(useSsl))
                super.handle(properties, userAppProperties);
            else
                plainHandler.handle(properties, userAppProperties);
        }
    }

    /** <p>A {@link PropertyHandler} that translates the user application search scope integer to its XML equivalent.</p> */
    private static class SearchScopeHandler extends PropertyHandler
    {
        /**
         * Creates a new {@link SearchScopeHandler}.
         *
         * @param sourceKey Key used to access the source property from the user application.
         * @param targetKey Key used to store the translated property in the target properties.
         * @param altKey Alternate key used to access the source property.
         * */
        SearchScopeHandler(final String sourceKey, final String targetKey, final String altKey)
        {
            super(sourceKey, targetKey, altKey);
        }

        /** @see com.raltarex.osp.uaconfig.BasePropertiesSupplier.PropertyHandler#handle(java.util.Properties, java.util.Properties) */
        @Override
        public void handle(final Properties properties, final Properties userAppProperties)
        {
            // The translation runs on whatever the base handler copied into the target key. If
            // nothing was copied, the key is left untouched.
            super.handle(properties, userAppProperties);
            String scope = properties.getProperty(getTargetKey());

            if (scope != null)
            {
                // The User Application stores scope as an integer string. For example, "2" becomes
                // the XML form of SUBTREE.
                switch (scope)
                {
                    case "2":
                        scope = SearchScope.SUBTREE.toXml();
                        break;

                    case "1":
                        scope = SearchScope.ONE_LEVEL.toXml();
                        break;

                    case "0":
                        scope = SearchScope.BASE.toXml();
                        break;

                    default:
                        // There is no corresponding value in the OSP
                }

                // An unrecognized value such as "3" falls through the default and is written back
                // unchanged.
                properties.setProperty(getTargetKey(), scope);
            }
        }
    }
}
