// Stand-in for the platform's three-valued boolean, which this project cannot have.
package internal.atlaslite.jcce.enumerations;

import internal.atlaslite.jcce.xml.XMLEnum;

public enum TernaryValue implements XMLEnum<TernaryValue> {
	TRUE, FALSE, UNDEFINED
}
