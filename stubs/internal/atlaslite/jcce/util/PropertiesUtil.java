// Stand-in for the platform's Properties utilities, which this project cannot have.
package internal.atlaslite.jcce.util;

import java.util.Map;
import java.util.Properties;

/**
 * An undefined or unparsable value gives the default.
 */
public class PropertiesUtil {
	public static String getProperty(Properties props, String key, String defaultValue) {
		String value = props.getProperty(key);
		return StringUtil.isDefined(value) ? value : defaultValue;
	}

	public static boolean getBooleanProperty(Properties props, String key, boolean defaultValue) {
		String value = getProperty(props, key, "").trim();
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
			return Boolean.parseBoolean(value);
		}
		return defaultValue;
	}

	public static int getIntegerProperty(Properties props, String key, int defaultValue) {
		try {
			return Integer.parseInt(getProperty(props, key, "").trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static long getLongProperty(Properties props, String key, long defaultValue) {
		try {
			return Long.parseLong(getProperty(props, key, "").trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static void mergeProperties(Properties from, Properties to, boolean overwrite) {
		for (Map.Entry<Object, Object> entry : from.entrySet()) {
			if (overwrite || !to.containsKey(entry.getKey())) {
				to.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * The entries whose key starts with the prefix, keys kept whole.
	 */
	public static Properties getPrefixedProperties(Properties props, String prefix) {
		Properties prefixed = new Properties();
		for (Map.Entry<Object, Object> entry : props.entrySet()) {
			if (entry.getKey().toString().startsWith(prefix)) {
				prefixed.put(entry.getKey(), entry.getValue());
			}
		}
		return prefixed;
	}
}
