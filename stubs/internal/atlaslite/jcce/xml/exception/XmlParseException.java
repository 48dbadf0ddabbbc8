// Stand-in for the platform's XML parse exception, which this project cannot have.
package internal.atlaslite.jcce.xml.exception;

public class XmlParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public XmlParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
