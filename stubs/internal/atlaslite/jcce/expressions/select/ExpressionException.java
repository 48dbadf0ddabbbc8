// Stand-in for the platform's select expression exception, which this project cannot have.
package internal.atlaslite.jcce.expressions.select;

public class ExpressionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ExpressionException(String message) {
		super(message);
	}
}
