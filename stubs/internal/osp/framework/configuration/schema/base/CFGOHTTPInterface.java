// Stand-in for the host's HTTP interface configuration, which this project cannot have.
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.xml.w3c.XMLBase;

public class CFGOHTTPInterface extends XMLBase {
	public CFGOHTTPInterface(String id, String name, String address, int port, boolean tls) {
		super(CFGOConstants.CFGO_NS, "http-interface");
		setAttribute("id", id);
		setAttribute("name", name);
		setAttribute("address", address);
		setAttribute("port", port);
		setAttribute("tls", tls);
	}

	public String getId() {
		return getAttribute("id");
	}

	public void setEnabled(boolean enabled) {
		setAttribute("enabled", enabled);
	}

	public void setDomainName(String domainName) {
		setAttribute("domain-name", domainName);
	}

	public void setProxyDomain(String proxyDomain) {
		setAttribute("proxy-domain", proxyDomain);
	}

	public void setProxyPort(int proxyPort) {
		setAttribute("proxy-port", proxyPort);
	}

	public void setProxyTLS(boolean proxyTLS) {
		setAttribute("proxy-tls", proxyTLS);
	}

	public void setCookieDomain(String cookieDomain) {
		setAttribute("cookie-domain", cookieDomain);
	}
}
