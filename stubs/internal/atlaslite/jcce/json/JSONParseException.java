// Stand-in for the platform's JSON parse exception, which this project cannot have.
package internal.atlaslite.jcce.json;

public class JSONParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public JSONParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
