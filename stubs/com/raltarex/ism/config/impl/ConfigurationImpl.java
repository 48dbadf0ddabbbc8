// Stand-in for the platform's configuration store implementation, which this project cannot have.
package com.raltarex.ism.config.impl;

import com.raltarex.ism.config.IConfiguration;

import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * A configuration backed by a Properties object. Values are held as written.
 */
public class ConfigurationImpl implements IConfiguration {
	private static final String OBSCURITY_SUFFIX = "._attr_obscurity";

	private final Properties m_properties;

	public ConfigurationImpl() {
		this(new Properties());
	}

	public ConfigurationImpl(Properties properties) {
		m_properties = properties;
	}

	@Override
	public String getString(String key) {
		return m_properties.getProperty(key);
	}

	/**
	 * A fresh copy each call, since callers zero-fill what they get.
	 */
	@Override
	public char[] getPassword(String key) {
		String value = getString(key);
		return value == null ? null : value.toCharArray();
	}

	@Override
	public boolean containsKey(String key) {
		return m_properties.containsKey(key);
	}

	@Override
	public Set<String> keys() {
		return m_properties.stringPropertyNames();
	}

	@Override
	public Iterator<String> getKeys() {
		return keys().iterator();
	}

	@Override
	public ObscurityLevel getObscurity(String key) {
		return ObscurityLevel.ENCRYPT.name().equalsIgnoreCase(getString(key + OBSCURITY_SUFFIX)) ? ObscurityLevel.ENCRYPT
				: ObscurityLevel.NONE;
	}
}
