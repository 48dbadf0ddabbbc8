// Stand-in for the platform's array utilities, which this project cannot have.
package internal.atlaslite.jcce.util;

import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ArrayUtil {
	public static char[] toCharArray(byte[] bytes) {
		CharBuffer chars = StandardCharsets.UTF_8.decode(java.nio.ByteBuffer.wrap(bytes));
		char[] result = Arrays.copyOfRange(chars.array(), chars.position(), chars.limit());
		Arrays.fill(chars.array(), '\0');
		return result;
	}

	public static void secureClear(byte[] bytes) {
		if (bytes != null) {
			Arrays.fill(bytes, (byte) 0);
		}
	}

	public static boolean isEmpty(char[] chars) {
		return chars == null || chars.length == 0;
	}
}
