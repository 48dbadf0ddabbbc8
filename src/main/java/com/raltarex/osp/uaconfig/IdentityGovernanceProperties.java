/*
 * Builds OSP properties from the IdGov configuration that ConfigurationFactory returns. The
 * constructor reads that configuration once, under the parent context class loader, and copies its
 * key list. If the lookup throws IllegalStateException, the exception is kept and a new
 * ConfigurationImpl takes the configuration's place. Values are then read straight from the held
 * configuration. The two bootstrap-admin keys are renamed through the shared handlers, and
 * addOtherProperties adds the role flag and the NAAF items.
 */
package com.raltarex.osp.uaconfig;

import com.raltarex.ism.config.ConfigurationFactory;
import com.raltarex.ism.config.IConfiguration;
import com.raltarex.ism.config.impl.ConfigurationImpl;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

/**
 * Builds properties using the existing 'IdGov' configuration
 *
 */
class IdentityGovernanceProperties extends BasePropertiesSupplier {

  private static final String PROP_IAC_GENERAL_SERVICE_CLIENT_ID = "com.raltarex.iac.general-service.clientID";
  private static final String PROP_IAC_AUTH_URL = "com.raltarex.iac.authserver.url.authorize";
  private static final String PROP_IAC_BOOTSTRAP_ADMIN = "com.raltarex.iac.bootstrapadmin";
  private static final String PROP_IAC_BOOTSTRAP_AUTH_SOURCE = "com.raltarex.iac.bootstrapadmin.authsrc";
  private static final String PROP_OSP_IAC_BOOTSTRAP_ADMIN = "com.raltarex.iac.osp.bootstrapadmin";
  private static final String PROP_OSP_IAC_BOOTSTRAP_AUTH_SOURCE = "com.raltarex.iac.osp.bootstrapadmin.authsrc";
  private static final String PROP_OSP_IAC_BOOTSTRAP_ADMIN_ROLES_ENABLED = "com.raltarex.iac.osp.bootstrapadmin.roles.enabled";
  private static final String PROP_IAC_NAAF_PREFIX = "com.raltarex.iac.osp.naaf.";
  private static final String PROP_IAC_NAAF_BOOTSTRAP_ENABLED = "com.raltarex.iac.osp.naaf.bootstrap-admin.enabled";

  /**
   * Two handlers are built once and shared by every instance: one for the bootstrap admin and one
   * for its authentication source. Each names the IdGov key first, then the OSP key twice.
   */
  private static final Collection<? extends PropertyHandler> PROPERTY_HANDLERS = CollectionUtil.finalCollection(new PropertyHandler(PROP_IAC_BOOTSTRAP_ADMIN, PROP_OSP_IAC_BOOTSTRAP_ADMIN,
      PROP_OSP_IAC_BOOTSTRAP_ADMIN), new PropertyHandler(PROP_IAC_BOOTSTRAP_AUTH_SOURCE, PROP_OSP_IAC_BOOTSTRAP_AUTH_SOURCE, PROP_OSP_IAC_BOOTSTRAP_AUTH_SOURCE));

  /**
   * Null only when ConfigurationFactory.getInstance returned null; getValue then answers null for
   * every key, so isAvailable reports false.
   */
  private final IConfiguration m_config;
  private final Collection<String> m_keys;
  /**
   * Set only when the constructor caught IllegalStateException; logUnavailability uses it to
   * choose which message to log.
   */
  private final IllegalStateException m_error;

  public IdentityGovernanceProperties() {

    IConfiguration config = null;
    Collection<String> keys = Collections.emptyList();
    IllegalStateException error = null;

    try {

      // The current loader is saved so the finally block can put it back even when getInstance
      // throws.
      ClassLoader current = Thread.currentThread().getContextClassLoader();
      try {

        // force the use of the parent CL
        if (current.getParent() != null) {
          // When the current loader has no parent, the lookup runs under the current loader
          // itself.
          Thread.currentThread().setContextClassLoader(current.getParent());
        }

        config = ConfigurationFactory.getInstance();

      } finally {
        // Restoring here keeps the thread's loader change confined to this one lookup.
        Thread.currentThread().setContextClassLoader(current);
      }

      if (config != null) {

        // A snapshot taken once, so later changes to the configuration are not reflected in
        // getKeys.
        keys = new ArrayList<String>();
        for (String key : config.keys()) {
          keys.add(key);
        }
      }

    } catch (IllegalStateException e) { /* Configuration is not available */
      // Only IllegalStateException is handled; any other exception from the lookup propagates out
      // of the constructor.
      error = e;
      config = new ConfigurationImpl();
    }

    m_config = config;
    m_error = error;
    m_keys = keys;

  }

  /** {@inheritDoc} */
  @Override
  public IConfiguration getConfig() {
    return m_config;
  }

  /** {@inheritDoc} */
  @Override
  public boolean isAvailable() {
    // Availability rests on this single key; every other value may still be missing.
    return getValue(PROP_IAC_GENERAL_SERVICE_CLIENT_ID) != null;
  }

  /** {@inheritDoc} */
  @Override
  public void logUnavailability() {
    if (m_error != null) {
      ConfigLogger.log(ConfigLogger.Level.ERROR, "Access Review configuration is unavailable because the following exception was thrown:", m_error);
    } else {
      ConfigLogger.log(ConfigLogger.Level.ERROR, "Access Review configuration is unavailable because there is no value for the property ''{0}''", PROP_IAC_GENERAL_SERVICE_CLIENT_ID);
    }
  }

  /** {@inheritDoc} */
  @Override
  protected void setupForgottenPasswordLink(Properties props, Properties source, String adminDn, char[] adminPw) {
    // This is not available here
  }

  /** {@inheritDoc} */
  @Override
  protected UserPropertyKeys getAdmin() {
    // With no admin keys from this source, no admin user comes from the IdGov configuration.
    return null; // User is not accessible here
  }

  /** {@inheritDoc} */
  @Override
  protected Collection<? extends String> getKeys() {
    return m_keys;
  }

  /** {@inheritDoc} */
  @Override
  protected String getValue(String key) {
    return m_config == null ? null : m_config.getString(key);
  }

  /** {@inheritDoc} */
  @Override
  protected String getAlternateAuthUrlProperty() {
    return PROP_IAC_AUTH_URL;
  }

  /** {@inheritDoc} */
  @Override
  protected Collection<? extends PropertyHandler> getPropertyHandlers() {
    return PROPERTY_HANDLERS;
  }

  @Override
  protected void addOtherProperties(Properties props, Properties source) {
    // Always true for this source, whatever the IdGov configuration holds.
    props.setProperty(PROP_OSP_IAC_BOOTSTRAP_ADMIN_ROLES_ENABLED, Boolean.TRUE.toString());
    // only copy the NAAF configuration items
    PropertiesUtil.mergeProperties(PropertiesUtil.getPrefixedProperties(source, PROP_IAC_NAAF_PREFIX), props, true);
    // if NAAF is not enabled then disable NAAF for the IdGov bootstrap admin
    if (!PropertiesUtil.getBooleanProperty(props, NaafPropertiesGenerator.PROP_OSP_NAAF_ENABLED, false)) {
      // A missing NAAF enabled flag counts as false. Because this runs after the merge, it
      // replaces any bootstrap value the merge copied.
      props.setProperty(PROP_IAC_NAAF_BOOTSTRAP_ENABLED, Boolean.FALSE.toString());
    }
  }

}
