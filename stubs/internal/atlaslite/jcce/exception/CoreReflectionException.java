// Stand-in for the platform's reflection exception, which this project cannot have.
package internal.atlaslite.jcce.exception;

public class CoreReflectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public CoreReflectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
