// Stand-in for the platform's TCP utility, which this project cannot have.
package internal.atlaslite.jcce.util;

public class TcpUtil {
	/**
	 * The port if it is positive, else 443 for https and 80 otherwise.
	 */
	public static int getPort(String scheme, int port) {
		return port > 0 ? port : ("https".equalsIgnoreCase(scheme) ? 443 : 80);
	}
}
