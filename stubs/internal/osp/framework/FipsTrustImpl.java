// Stand-in for the host's FIPS trust store, which this project cannot have.
package internal.osp.framework;

import internal.atlaslite.jcce.crypto.PasswordHolder;

public class FipsTrustImpl {
	/**
	 * There is no FIPS trust store here.
	 */
	public static PasswordHolder getFipsPassword() {
		throw new IllegalStateException("No FIPS trust store is available.");
	}
}
