// Stand-in for the host's logging, which this project cannot have.
package internal.osp.framework.logging;

import internal.atlaslite.jcce.logging.LogEntry;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OSPLogging {
	private static final Logger LOGGER = Logger.getLogger("internal.osp");

	static {
		// INFO unless the java.util.logging configuration sets another level
		if (LOGGER.getLevel() == null) {
			LOGGER.setLevel(Level.INFO);
		}
	}

	public static Logger getLogger() {
		return LOGGER;
	}

	public static void log(LogEntry entry) {
		System.err.println(entry);
	}
}
