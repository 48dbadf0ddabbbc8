package com.raltarex.osp.uaconfig;

import internal.atlaslite.jcce.logging.LogEntry;
import internal.osp.framework.logging.OSPLogging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This utility will take log entries and keep them in a buffer until
 * processing is completed. The log entries are kept in a thread-local
 * storage. Do call {@link ConfigLogger#cleanup} when done with them.
 *
 */
class ConfigLogger {

	enum Level {
		/**
		 * Each level maps to a java.util.logging level one step below its usual match, e.g. ERROR
		 * to WARNING and DEBUG to FINER.
		 */
		OFF(java.util.logging.Level.OFF), FATAL(java.util.logging.Level.SEVERE), ERROR(
				java.util.logging.Level.WARNING), WARN(
						java.util.logging.Level.INFO), INFO(
								java.util.logging.Level.CONFIG), DEBUG(
										java.util.logging.Level.FINER), TRACE(
												java.util.logging.Level.FINEST), ALL(
														java.util.logging.Level.ALL);

		private final java.util.logging.Level level;

		Level(final java.util.logging.Level jLevel) {
			level = jLevel;
		}

		private java.util.logging.Level getLevel() {
			return level;
		}

		/**
		 * Needs an exact match. Any other level, or null, gives OFF.
		 */
		static Level fromOspLevel(final java.util.logging.Level jLevel) {
			Level oLevel = OFF;
			for (Level lvl : values()) {
				if (lvl.getLevel() == jLevel) {
					oLevel = lvl;
					break;
				}
			}

			return oLevel;
		}
	}

	/** Property that holds value for UA Config logging */
	private static final String PROP_LOG_LEVEL = "com.raltarex.idm.osp.logging.level"; //$NON-NLS-1$

	/**
	 * The logging level to override and/or force on specific log messages.
	 */
	private static Level g_loggingLevel;

	static {
		Level loggingLevel = Level.fromOspLevel(OSPLogging.getLogger()
				.getLevel());

		// Allow override of the default log level through properties
		String logLevel = System.getProperty(PROP_LOG_LEVEL);
		if (logLevel != null && !logLevel.isEmpty()) {
			try {
				// valueOf is case-sensitive, so "debug" is ignored and the default kept.
				loggingLevel = Level.valueOf(logLevel);
			} catch (Throwable t) {
				// Unknown level: keep the default one
			}
		}

		g_loggingLevel = loggingLevel;
	}

	/** Defines the preamble of log events generated here */
	private static final String LOG_PREAMBLE = "[osp-conf]";

	/** Name of the log observer to use */
	private static final String LOG_OBSERVER_NAME = "osp-conf";

	/** Initial value for depth of buffering, in simple terms */
	private static final Integer INITIAL_BUFFERING_VALUE = Integer.valueOf(0);

	private static final ThreadLocal<Integer> BUFFERING;
	private static final ThreadLocal<Map<Level, StringBuilder>> BUFFERS;
	static {
		BUFFERING = new ThreadLocal<>();
		BUFFERS = new ThreadLocal<>();
	}

	private static Map<Level, StringBuilder> newBufferMap() {
		Map<Level, StringBuilder> map = new HashMap<Level, StringBuilder>();
		for (Level lvl : Level.values()) {
			map.put(lvl, new StringBuilder());
		}
		return map;
	}

	static Level getLevel() {
		return g_loggingLevel;
	}

	static void setLevel(Level newLevel) {
		g_loggingLevel = newLevel;
	}

	private static void initBuffer() {
		if (BUFFERING.get() == null) {
			BUFFERING.set(INITIAL_BUFFERING_VALUE);
			BUFFERS.set(newBufferMap());
		}
	}

	/**
	 * Starts log buffering. Can be used at the beginning of a block to insure
	 * that log messages are a bit tidied up. Calling this method affects log
	 * state, therefore you should use {@link #commit()} to balance the
	 * execution of this method.
	 */
	static void start() {
		// Buffering is a per-thread depth counter. Only the outermost start clears the buffers, so
		// messages from nested blocks accumulate until the outermost commit.
		initBuffer();
		// Check on whether there are any outstanding buffers
		if (BUFFERING.get().intValue() <= 0) {
			// Since we'll receive the buffer in a clean state, we want to keep
			// it as such.
			for (StringBuilder buffer : BUFFERS.get().values())
				buffer.setLength(0);
			BUFFERING.set(Integer.valueOf(1));
		} else {
			BUFFERING.set(Integer.valueOf(BUFFERING.get().intValue() + 1));
		}
	}

	/**
	 * Clears the thread-local buffers to prevent their incorrect use. To
	 * ensure that we do not break usage of the logging cache, we make it only
	 * visible within this package.
	 */
	static void cleanup() {
		BUFFERING.set(null);
		BUFFERS.set(null);
	}

	/**
	 * While buffering, {@link #log} calls are placed in a buffer, and this
	 * forces an emission of the buffered messages (grouped by level)
	 */
	static void commit() {
		initBuffer();
		int bufInc = BUFFERING.get().intValue() - 1;
		BUFFERING.set(bufInc);
		// Buffers are emitted here but not cleared. The next outermost start clears them. Levels
		// are emitted in HashMap order, not severity order.
		if (bufInc <= 0) {
			for (Map.Entry<Level, StringBuilder> entry : BUFFERS.get().entrySet()) {
				if (entry.getValue().length() > 0) {
					OSPLogging.log(buildEntry(entry.getKey(),
							entry.getValue().toString()));
				}
			}
		}
	}

	/**
	 * Params are applied with MessageFormat, so braces and single quotes in msg are format syntax.
	 * Outside a start/commit block the message is logged at once.
	 */
	static void log(final Level loggingLevel, final String msg,
			final Object... params) {
		if (isLoggable(loggingLevel)) {
			initBuffer();
			String message = msg;
			if (params != null) {
				message = MessageFormat.format(message, params);
			}
			if (BUFFERING.get().intValue() <= 0)
				OSPLogging.log(buildEntry(loggingLevel, message));
			else {
				StringBuilder buffer = BUFFERS.get().get(loggingLevel);
				// Buffered messages of one level are joined by single newlines.
				if (buffer.length() > 0
						&& buffer.charAt(buffer.length() - 1) != '\n')
					buffer.append('\n');
				buffer.append(message);
			}
		}
	}

	static void log(final Level loggingLevel, final String msg,
			final Throwable t, final Object... params) {
		if (isLoggable(loggingLevel)) {
			String trace = null;
			if (t != null) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				t.printStackTrace(pw);
				trace = sw.toString(); // stack trace as a string
			}

			String message = msg;
			if (params != null) {
				message = MessageFormat.format(message, params);
			}

			if (trace != null) {
				message += '\n' + trace;
			}

			log(loggingLevel, message, (Object[]) null);
		}
	}

	private static LogEntry buildEntry(final Level loggingLevel,
			final String logData) {
		LogEntry logEntry = LogEntry.getInstance();
		logEntry.preamble(LOG_PREAMBLE).observerName(LOG_OBSERVER_NAME)
				.level(loggingLevel.getLevel());
		logEntry.setThreadName(Thread.currentThread().getName());
		logEntry.setObserverSvcComp("Configuration");
		logEntry.eventLogData(logData);
		return logEntry;
	}

	/**
	 * Loggable when the message's java.util.logging value is at least that of the current
	 * threshold.
	 */
	static boolean isLoggable(final Level loggingLevel) {
		return loggingLevel.getLevel().intValue() >= g_loggingLevel.getLevel()
				.intValue();
	}
}
