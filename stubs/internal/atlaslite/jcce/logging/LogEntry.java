// Stand-in for the platform's log entry, which this project cannot have.
package internal.atlaslite.jcce.logging;

import java.util.logging.Level;

public class LogEntry {
	private String m_preamble = "";
	private String m_observerName;
	private Level m_level = Level.INFO;
	private String m_threadName;
	private String m_observerSvcComp;
	private String m_data = "";

	public static LogEntry getInstance() {
		return new LogEntry();
	}

	public LogEntry preamble(String preamble) {
		m_preamble = preamble;
		return this;
	}

	public LogEntry observerName(String observerName) {
		m_observerName = observerName;
		return this;
	}

	public LogEntry level(Level level) {
		m_level = level;
		return this;
	}

	public void setThreadName(String threadName) {
		m_threadName = threadName;
	}

	public void setObserverSvcComp(String observerSvcComp) {
		m_observerSvcComp = observerSvcComp;
	}

	public void eventLogData(String data) {
		m_data = data;
	}

	@Override
	public String toString() {
		return m_preamble + ' ' + m_level.getName() + ' ' + m_data;
	}
}
