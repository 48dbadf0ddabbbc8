// Stand-in for the platform's password holder, which this project cannot have.
package internal.atlaslite.jcce.crypto;

import java.util.Arrays;

/**
 * Holds the array it is given, which may be null, and zero-fills it on close.
 */
public class PasswordHolder implements AutoCloseable {
	private final char[] m_password;

	public PasswordHolder(char[] password) {
		m_password = password;
	}

	public char[] getPassword() {
		return m_password;
	}

	@Override
	public void close() {
		if (m_password != null) {
			Arrays.fill(m_password, '\0');
		}
	}
}
