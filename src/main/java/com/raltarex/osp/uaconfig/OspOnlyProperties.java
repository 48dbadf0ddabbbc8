package com.raltarex.osp.uaconfig;

import com.raltarex.ism.config.ConfigurationFactory;
import com.raltarex.ism.config.IConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

/**
 * OSP-only properties are read from the OSP IConfiguration.
 */
public class OspOnlyProperties
        extends ForgotPasswordBase {

    /**
     * Construction never throws: a failure from the configuration factory or its keys is kept in
     * m_error and reported by logUnavailability.
     */
    private final boolean m_available;
    private final Throwable m_error;
    private final IConfiguration m_config;

    /**
     * Constructor.
     */
    public OspOnlyProperties() {

        boolean available = false;
        Throwable error = null;
        IConfiguration config = null;

        try {

            config = ConfigurationFactory.getInstance();

            // Stops at the first key that starts with "com.raltarex.idm.osp" or is in
            // ADDITIONAL_PROPERTIES and does not end with "._attr_obscurity".
            for ( final String key : config.keys() ) {

                // Ignore attribute obscurity properties.  They don't imply that OSP-specific data is available.

                if ( key.startsWith( OSP_PREFIX ) ||
                     ADDITIONAL_PROPERTIES.contains( key ) ) {

                    if ( !key.endsWith( "._attr_obscurity" ) ) {

                        available = true;
                        break;
                    }
                }
            }
        }
        catch ( Throwable t ) {

            // m_config stays null if getInstance threw. If keys() threw, m_config is set but
            // m_available is false.
            error = t;
        }

        m_available = available;
        m_error = error;
        m_config = config;
    }

    @Override
    public IConfiguration getConfig() {

        return m_config;
    }

    /**
     * Indicates whether any OSP-specific properties were found during construction.
     *
     * @return if any OSP-specific properties were found during construction
     */
    @Override
    public boolean isAvailable() {

        return m_available;
    }

    /**
     * Log an error as to the availability status of OSP-only properties.
     */
    @Override
    public void logUnavailability() {

        // A stored exception takes precedence over the no-data message.
        if ( m_error != null ) {

            ConfigLogger.log( ConfigLogger.Level.ERROR,
                    "OSP-only configuration is unavailable because the following exception was thrown:",
                    m_error );
        }
        else if ( !isAvailable() ) {

            ConfigLogger.log( ConfigLogger.Level.ERROR,
                    "OSP-only configuration is unavailable because no OSP-specific configuration data was found." );
        }
    }

    /**
     * Collect all configuration keys.
     *
     * @return the keys
     */
    @Override
    protected Collection<? extends String> getKeys() {

        Collection<String> ret = new ArrayList<String>();

        for ( final String key : getConfig().keys() ) {

            ret.add( key );
        }

        return ret;
    }

    /**
     * Get one property value.
     *
     * @return a property value
     */
    @Override
    protected String getValue( final String key ) {

        // Reads through a fresh getInstance call, not through m_config.
        return ConfigurationFactory.getInstance().getString( key );
    }

    @Override
    protected Collection<BasePropertiesSupplier.PropertyHandler> getPropertyHandlers() {

        return null;
    }

    /**
     * Return the URL of the OSP context.
     *
     * @return the URL of the OSP context
     */
    @Override
    protected String getContextURL(
            final Properties properties ) {

        String contextURL = null;

        // Set only when a provisioning root is configured, otherwise null. This checks the target
        // properties, while setupForgottenPasswordLink checks sourceProperties.
        if ( properties.get( "DirectoryService/realms/jndi/params/PROVISION_ROOT" ) != null ) {

            contextURL = properties.getProperty( UserAppProperties.PROP_RBPM_REDIRECT_URL );
        }

        return contextURL;
    }

    /**
     * Copies the LDAP connection properties and sets up the forgotten password link if a provisioning root is
     * configured.
     */
    @Override
    protected void setupForgottenPasswordLink(
            final Properties properties,
            final Properties sourceProperties,
            final String bindDN,
            final char[] bindPassword ) {

        // Without a provisioning root, nothing is copied and the base method is not called. The
        // LDAP keys are copied first, so they are already in properties when the base method runs.
        if ( sourceProperties.get( "DirectoryService/realms/jndi/params/PROVISION_ROOT" ) != null ) {

            copy( properties, sourceProperties, PROP_OSP_LDAP_HOST );
            copy( properties, sourceProperties, PROP_OSP_LDAP_PORT );
            copy( properties, sourceProperties, PROP_OSP_LDAP_USE_SSL );

            super.setupForgottenPasswordLink( properties, sourceProperties, bindDN, bindPassword );
        }
    }

    /**
     * Returns no admin user property keys.
     */
    @Override
    protected BasePropertiesSupplier.UserPropertyKeys getAdmin() {

        return null;
    }

    /**
     * Implementation of ForgotPasswordBase method that returns no alternate auth_url property name.
     */
    @Override
    protected String getAlternateAuthUrlProperty() {

        return null;
    }

    private void copy(
            final Properties properties,
            final Properties sourceProperties,
            final String key ) {

        final String value = sourceProperties.getProperty( key );
        // A missing source key leaves any existing target value untouched.
        if ( value != null ) {

            properties.setProperty( key, value );
        }
    }

    @Override
    protected void addOtherProperties(
            final Properties properties,
            final Properties sourceProperties ) {
    }
}
