/*
 * Merges the properties of several suppliers into one set, visiting the suppliers in array order
 * so earlier ones take precedence. Keys with a registered combiner are merged by it, and other
 * keys keep their first non-null value.
 */
package com.raltarex.osp.uaconfig;

import com.raltarex.ism.config.IConfiguration;

import java.util.Map;
import java.util.Properties;

public class CombinedProperties implements AuthPropertiesSupplier {
	private AuthPropertiesSupplier[] m_suppliers;
	private Map<? extends String, ? extends PropertyCombiner<?>> m_combiners;

	public CombinedProperties(final AuthPropertiesSupplier[] suppliers,
			final Map<? extends String, ? extends PropertyCombiner<?>> combiners) {
		m_suppliers = suppliers;
		m_combiners = combiners;
	}

	@Override
	public boolean isAvailable() {
		// The whole is available as soon as any one supplier is available.
		for (AuthPropertiesSupplier supplier : m_suppliers) {
			if (supplier.isAvailable())
				return true;
		}
		return false;
	}

	@Override
	public void logUnavailability() {
		for (AuthPropertiesSupplier supplier : m_suppliers) {
			supplier.logUnavailability();
		}
	}

	@Override
	public IConfiguration getConfig() {
		// Only the first supplier provides the configuration, so the array must not be empty.
		return m_suppliers[0].getConfig();
	}

	@Override
	public Properties getProperties(final PropertiesSupplier prevProps) {
		Properties props = new Properties();
		for (AuthPropertiesSupplier provider : m_suppliers) {
			Properties currProps = provider.getProperties(prevProps);
			for (Map.Entry<Object, Object> entry : currProps.entrySet()) {
				String key = entry.getKey().toString();
				Object currValue = entry.getValue();

				PropertyCombiner<?> combiner = m_combiners.get(key);
				// Without a combiner, a key set by an earlier supplier is never replaced. If the
				// suppliers return x=1 and then x=2, x stays 1.
				if (combiner == null) {
					// No combiner => no override in case of existing value
					if (currValue != null && !props.containsKey(key)) {
						props.put(key, currValue);
					}
				} else {
					@SuppressWarnings("unchecked")
					PropertyCombiner<Object> propCombiner = (PropertyCombiner<Object>) combiner;
					Object typedValue = propCombiner.castValue(currValue);
					propCombiner.combineProperties(props, key, typedValue);
				}
			}
		}
		return props;
	}
}
