// Stand-in for the platform's configuration store factory, which this project cannot have.
package com.raltarex.ism.config;

import com.raltarex.ism.config.impl.ConfigurationImpl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Loads the configuration from the properties file named by the system property
 * com.raltarex.ism.config.file, afresh on each call.
 */
public class ConfigurationFactory {
	private static final String PROP_CONFIG_FILE = "com.raltarex.ism.config.file";

	public static IConfiguration getInstance() {
		return load(PROP_CONFIG_FILE);
	}

	/**
	 * Throws IllegalStateException when the system property is unset or the file can't be read.
	 */
	public static IConfiguration load(String fileProperty) {
		String fileName = System.getProperty(fileProperty);
		if (fileName == null || fileName.trim().isEmpty()) {
			throw new IllegalStateException("The system property " + fileProperty + " is not set.");
		}
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(Paths.get(fileName))) {
			properties.load(in);
		} catch (IOException | RuntimeException e) {
			throw new IllegalStateException("Unable to read the configuration file " + fileName, e);
		}
		return new ConfigurationImpl(properties);
	}
}
