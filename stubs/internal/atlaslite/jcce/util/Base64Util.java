// Stand-in for the platform's Base64 utility, which this project cannot have.
package internal.atlaslite.jcce.util;

import java.util.Base64;

public class Base64Util {
	/**
	 * Throws IllegalArgumentException when the text is not Base64.
	 */
	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text.trim());
	}
}
