// Stand-in for the platform's JSON web key validation exception, which this project cannot have.
package internal.atlaslite.jcce.jw;

public class JWValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public JWValidationException(String message) {
		super(message);
	}
}
