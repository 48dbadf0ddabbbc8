// Stand-in for the platform's address utility, which this project cannot have.
package internal.atlaslite.jcce.util;

import java.util.regex.Pattern;

/**
 * Looks at the literal text only, with no DNS lookup.
 */
public class NetAddressUtil {
	private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	private static final Pattern IPV6 = Pattern.compile("\\[?[0-9a-fA-F]{0,4}(:[0-9a-fA-F]{0,4}){2,7}(%\\w+)?\\]?");

	public static boolean isIPv4(String host) {
		return host != null && IPV4.matcher(host).matches();
	}

	public static boolean isIPv6(String host) {
		return host != null && IPV6.matcher(host).matches();
	}
}
