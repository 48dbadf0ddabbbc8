// Stand-in for the platform's string-building interface, which this project cannot have.
package internal.atlaslite.jcce.interfaces.base;

public interface HasBuildString {
	StringBuilder buildString(StringBuilder into, int depth);
}
