// Stand-in for the platform's reporting configuration factory, which this project cannot have.
package com.raltarex.idm.rpt.common.config;

import com.raltarex.ism.config.ConfigurationFactory;
import com.raltarex.ism.config.IConfiguration;

/**
 * Loads the reporting configuration from the properties file named by the system property
 * com.raltarex.idm.rpt.config.file, afresh on each call.
 */
public class RptConfigurationFactory {
	private static final String PROP_CONFIG_FILE = "com.raltarex.idm.rpt.config.file";

	public static IConfiguration getInstance() {
		return ConfigurationFactory.load(PROP_CONFIG_FILE);
	}
}
