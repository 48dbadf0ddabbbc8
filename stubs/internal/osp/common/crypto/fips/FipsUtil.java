// Stand-in for the host's FIPS mode check, which this project cannot have.
package internal.osp.common.crypto.fips;

import java.security.Security;

public class FipsUtil {
	private static final FipsUtil INSTANCE = new FipsUtil();

	public static FipsUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * FIPS mode is on when a security provider named BCFIPS is installed.
	 */
	public boolean isFipsMode() {
		return Security.getProvider("BCFIPS") != null;
	}
}
