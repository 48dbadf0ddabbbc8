// Stand-in for the host's context, which this project cannot have.
package internal.osp.framework;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * One context per JVM, holding one Properties object per package.
 */
public class OSPContext {
	private static final OSPContext INSTANCE = new OSPContext();

	private final ConcurrentMap<String, Properties> m_packageProperties = new ConcurrentHashMap<String, Properties>();

	public static OSPContext getOSPContext() {
		return INSTANCE;
	}

	public Properties getPackageProperties(Class<?> type) {
		return m_packageProperties.computeIfAbsent(type.getPackageName(), name -> new Properties());
	}
}
