package com.raltarex.osp.uaconfig;

import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.osp.framework.OSPContext;

import java.util.Map;
import java.util.Properties;

public class BootstrapPropertiesSupplier extends PropertiesSupplier {
	/** Defines a time limit to our pre-load approach */
	private static final int MAX_PROPERTY_LIFE_DEFAULT = 5 * 60 * 1000;

	/**
	 * Allow this property to be customized so that in situations where the
	 * system clock might not be spot on, the value can be relaxed.
	 */
	private static final String PROP_MAX_PROPERTY_LIFE = "com.raltarex.osp.uaconfig.bootstrap.properties.ttl"; //$NON-NLS-1$

	private static final String PROP_BOOTSTRAP_PROPERTIES = "com.raltarex.osp.uaconfig.bootstrap.properties";
	private static final String PROP_BOOTSTRAP_PWD_MAPPING = "com.raltarex.osp.uaconfig.bootstrap.pwd.mapping";
	private static final String PROP_BOOTSTRAP_PROPERTIES_TIME = "com.raltarex.osp.uaconfig.bootstrap.properties.time";

	/**
	 * Lowers ConfigLogger to ERROR for the call and stores the result for one later
	 * getBootstrapResult.
	 */
	@Override
	public Properties getProperties() {
		// We'll be calling super.getProperties, which can generate log messages
		// of various kind. Here we're going to tone down logging to just error
		// messages so that when bootstrap properties are first called we don't
		// display a copious amount of unnecessary debug messages.
		ConfigLogger.Level loggingLevel = ConfigLogger.getLevel();
		try {
			// The level is a single static field, so other threads log at ERROR until the finally
			// restores it, even if super.getProperties throws.
			ConfigLogger.setLevel(ConfigLogger.Level.ERROR);
			Properties props = super.getProperties();
			if (props != null) {
				// Remember that this instance has been called
				Properties holder = OSPContext.getOSPContext()
						.getPackageProperties(BootstrapPropertiesSupplier.class);
				if (holder != null) {
					synchronized (holder) {
						holder.put(PROP_BOOTSTRAP_PROPERTIES, props);
						holder.put(PROP_BOOTSTRAP_PWD_MAPPING,
								getPasswordsNameMap());
						holder.put(PROP_BOOTSTRAP_PROPERTIES_TIME,
								System.currentTimeMillis());
					}
				}
			}
			return props;
		} finally {
			ConfigLogger.setLevel(loggingLevel);
		}
	}

	/**
	 * The bootstrap provider is PRIVATE, so we do not need to log its version
	 */
	@Override
	protected void logVersion() {
	}

	/**
	 * Returns the stored bootstrap data at most once: the holder entries are removed on every
	 * call. The result is null if the properties or the password mapping are absent, or if they
	 * are older than the TTL.
	 */
	static BootstrapResult getBootstrapResult() {
		Properties bootstrapProps = null;
		Map<String, String> pwdNameMapping = null;

		Properties holder = OSPContext.getOSPContext().getPackageProperties(
				BootstrapPropertiesSupplier.class);

		// The TTL is in milliseconds. The default is 5 * 60 * 1000 = 300000, i.e. five minutes,
		// and it can be raised through the system property for a skewed clock.
		int maxLifeTime = PropertiesUtil.getIntegerProperty(
				System.getProperties(), PROP_MAX_PROPERTY_LIFE,
				MAX_PROPERTY_LIFE_DEFAULT);
		synchronized (holder) {
			bootstrapProps = (Properties) holder
					.get(PROP_BOOTSTRAP_PROPERTIES);
			@SuppressWarnings("unchecked")
			Map<String, String> tmpMap = (Map<String, String>) holder
					.get(PROP_BOOTSTRAP_PWD_MAPPING);
			pwdNameMapping = tmpMap;

			// Check if the data has any freshness,
			Long updateTime = (Long) holder.get(PROP_BOOTSTRAP_PROPERTIES_TIME);
			// A missing timestamp counts as stale.
			if (bootstrapProps != null
					&& (updateTime == null || (updateTime + maxLifeTime) < System
							.currentTimeMillis()))
				bootstrapProps = null;

			// Make sure we remove these values from memory
			holder.remove(PROP_BOOTSTRAP_PROPERTIES);
			holder.remove(PROP_BOOTSTRAP_PWD_MAPPING);
			holder.remove(PROP_BOOTSTRAP_PROPERTIES_TIME);
		}

		if (bootstrapProps == null || pwdNameMapping == null)
			return null;

		// If bootstrap properties seem defined, make them available.
		return new BootstrapResult(bootstrapProps, pwdNameMapping);
	}

	static class BootstrapResult {
		private final Properties m_properties;
		private final Map<String, String> m_passwordsNameMap;

		private BootstrapResult(final Properties properties,
				final Map<String, String> pwdNameMap) {
			m_properties = properties;
			m_passwordsNameMap = pwdNameMap;
		}

		public Properties getProperties() {
			return m_properties;
		}

		public Map<String, String> getPasswordsNameMap() {
			return m_passwordsNameMap;
		}
	}
}
