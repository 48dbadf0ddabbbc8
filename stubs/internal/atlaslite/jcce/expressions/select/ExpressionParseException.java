// Stand-in for the platform's select expression parse exception, which this project cannot have.
package internal.atlaslite.jcce.expressions.select;

public class ExpressionParseException extends ExpressionException {
	private static final long serialVersionUID = 1L;

	public ExpressionParseException(String message) {
		super(message);
	}
}
