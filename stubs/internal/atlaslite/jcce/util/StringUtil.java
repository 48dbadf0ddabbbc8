// Stand-in for the platform's string utilities, which this project cannot have.
package internal.atlaslite.jcce.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class StringUtil {
	public static final Charset UTF_8 = StandardCharsets.UTF_8;

	/**
	 * Not null and not only blanks.
	 */
	public static boolean isDefined(String value) {
		return value != null && !value.trim().isEmpty();
	}

	public static String getIndent(int depth) {
		return "\t".repeat(Math.max(depth, 0));
	}

	public static List<String> fromSingleString(String text, String separator, boolean trim) {
		List<String> values = new ArrayList<String>();
		if (text != null) {
			for (String value : text.split(java.util.regex.Pattern.quote(separator))) {
				values.add(trim ? value.trim() : value);
			}
		}
		return values;
	}

	public static boolean areReferencesEqual(Object first, Object second) {
		return Objects.equals(first, second);
	}

	public static boolean areReferencesEqualIgnoreCase(String first, String second) {
		return first == null ? second == null : first.equalsIgnoreCase(second);
	}

	/**
	 * Null sorts before any value.
	 */
	public static int compareReferences(String first, String second) {
		if (first == null || second == null) {
			return first == null ? (second == null ? 0 : -1) : 1;
		}
		return first.compareTo(second);
	}

	public static StringBuilder toStringSimpleClass(StringBuilder into, Object value, int depth) {
		return into.append(getIndent(depth)).append(value.getClass().getSimpleName()).append('\n');
	}

	public static StringBuilder toString(StringBuilder into, String name, Object value, int depth) {
		return into.append(getIndent(depth)).append(name).append(": ").append(value).append('\n');
	}

	/**
	 * Writes nothing when the value equals the default.
	 */
	public static StringBuilder toString(StringBuilder into, String name, Object value, Object defaultValue, int depth) {
		return Objects.equals(value, defaultValue) ? into : toString(into, name, value, depth);
	}

	public static String toSingleString(Collection<?> values, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Object value : values) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(value);
		}
		return sb.toString();
	}

	public static String toUTF8String(byte[] bytes) {
		return new String(bytes, UTF_8);
	}

	public static byte[] toUTF8Bytes(String text) {
		return text.getBytes(UTF_8);
	}
}
