// Stand-in for the host's URL pattern configuration, which this project cannot have.
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.w3c.XMLBase;

public class CFGOUrlParts extends XMLBase {
	public enum PortMode implements XMLEnum<PortMode> {
		MATCH, ABSENT
	}

	public CFGOUrlParts() {
		super(CFGOConstants.CFGO_NS, "url-parts");
	}

	public void setScheme(String scheme) {
		setAttribute("scheme", scheme);
	}

	public void setHost(String host) {
		setAttribute("host", host);
	}

	public void setPortMode(PortMode portMode) {
		setAttribute("port-mode", portMode);
	}

	public void setPortValue(int port) {
		setAttribute("port", port);
	}

	public void setPath(String path) {
		setAttribute("path", path);
	}

	public void setQueryString(String query) {
		setAttribute("query", query);
	}
}
