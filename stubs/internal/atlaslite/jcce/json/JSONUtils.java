// Stand-in for the platform's JSON utilities, which this project cannot have.
package internal.atlaslite.jcce.json;

public class JSONUtils {
	/**
	 * True when the trimmed text starts with '{' or '['.
	 */
	public static boolean isLikelyJSON(String text) {
		String trimmed = text == null ? "" : text.trim();
		return trimmed.startsWith("{") || trimmed.startsWith("[");
	}
}
