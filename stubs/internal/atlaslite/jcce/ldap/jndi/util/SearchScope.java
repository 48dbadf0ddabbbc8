// Stand-in for the platform's LDAP search scope, which this project cannot have.
package internal.atlaslite.jcce.ldap.jndi.util;

import internal.atlaslite.jcce.xml.XMLEnum;

public enum SearchScope implements XMLEnum<SearchScope> {
	BASE, ONE_LEVEL, SUBTREE;

	@Override
	public String toXml() {
		return name().toLowerCase().replace('_', '-');
	}
}
