package com.raltarex.osp.uaconfig;

import com.raltarex.ism.config.IConfiguration;

import java.util.Properties;

/**
 * A source of OSP properties. Property names it deals with start with OSP_PREFIX or
 * OSP_INTERNAL_PREFIX.
 */
public interface AuthPropertiesSupplier {
	static final String OSP_PREFIX = "com.raltarex.idm.osp";//$NON-NLS-1$
	static final String OSP_INTERNAL_PREFIX = "internal.osp";//$NON-NLS-1$

	/**
	 * Property naming the generic OSP properties file.
	 */
	static final String PROP_GENERIC_OSP_FILENAME = "com.raltarex.osp.generic-properties-filename"; //$NON-NLS-1$

	/**
	 * Gets all configuration properties from the relevant providers
	 * 
	 * @param prevProps
	 *            also used internally to propagate previously-read properties
	 * 
	 * @return Properties set
	 */
	public Properties getProperties(PropertiesSupplier prevProps);

	/**
	 * Simple accessor to the UA Portal configuration. This is needed here so
	 * that a particular property generation step can call the configuration (to
	 * generate extra attributes, for example).
	 * 
	 * @return The current UA config
	 */
	public IConfiguration getConfig();

	/**
	 * @return <code>true</code> if this source is available (e.g. config file
	 *         exists)
	 */
	public boolean isAvailable();

	/**
	 * Utility method to generate a meaningful message concerning the
	 * provider's availability.
	 */
	public void logUnavailability();
}
